/*
 * Compose host for NativeRegistrationDialog on MainActivity: the activity sets the state that the
 * dialog shows and handles its callbacks; the dialog shows while shown is true.
 */
package com.teltetor.mobile

import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import java.util.function.Consumer
import org.json.JSONObject

class RegistrationHost(
    activity: ComponentActivity,
    onRefresh: Runnable,
    onLegal: Consumer<String>,
    onSubmit: Consumer<JSONObject>,
) {
    var shown by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var challenge by mutableStateOf<JSONObject?>(null)
    var message by mutableStateOf("")

    init {
        activity.addContentView(ComposeView(activity).apply {
            setContent {
                if (shown) NativeRegistrationDialog(busy, challenge, message, onRefresh::run, onLegal::accept,
                    onSubmit::accept) { shown = false }
            }
        }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
