/*
 * Shows an in-app account registration dialog: the caller supplies the challenge JSON, a busy flag
 * and a server message, while the dialog keeps its own field state. On confirm it validates
 * locally and passes a JSON payload to onSubmit. While busy, the text fields and the confirm,
 * cancel and refresh buttons are disabled and outside dismissal is ignored. Refresh and legal-link
 * clicks only call back; a new challenge object from the caller resets the answer field.
 */
package com.teltetor.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * A null challenge is treated as still loading: the confirm button stays disabled. The keys read
 * from it are required, question, registrationOpen, id and privacyVersions.
 */
@Composable
fun NativeRegistrationDialog(
    busy: Boolean,
    challenge: JSONObject?,
    message: String,
    onRefresh: () -> Unit,
    onLegal: (String) -> Unit,
    onSubmit: (JSONObject) -> Unit,
    onDismiss: () -> Unit,
) {
    // Field values are remembered across recompositions but start empty again whenever the dialog
    // enters composition.
    var email by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var referral by remember { mutableStateOf("") }
    // Keyed on challenge, so passing a different challenge object clears only the answer while the
    // other fields keep their text.
    var answer by remember(challenge) { mutableStateOf("") }
    var accepted by remember { mutableStateOf(false) }
    // Holds the local validation message, which is shown in place of the caller's message whenever
    // it is non-blank.
    var error by remember { mutableStateOf("") }

    // Ignoring dismiss requests while busy keeps a back press or outside tap from closing the
    // dialog mid-request.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("注册心链账号") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 470.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("直接在应用内注册。注册成功后可登录，会员套餐需另外开通。", fontSize = 13.sp)
                // Editing email, password or confirmation clears the shown error; editing name or
                // referral does not.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it; error = "" },
                    enabled = !busy,
                    label = { Text("邮箱") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                // take(60) silently truncates longer input, including pasted text, instead of
                // rejecting it.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(60) },
                    enabled = !busy,
                    label = { Text("昵称") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it; error = "" },
                    enabled = !busy,
                    label = { Text("密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = confirmation,
                    onValueChange = { confirmation = it; error = "" },
                    enabled = !busy,
                    label = { Text("确认密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = referral,
                    onValueChange = { referral = it.take(20) },
                    enabled = !busy,
                    label = { Text("推广码（可选）") },
                    singleLine = true,
                )
                // The answer field appears only when required is exactly true; its label falls
                // back to a default when question is absent.
                if (challenge?.optBoolean("required") == true) {
                    OutlinedTextField(
                        value = answer,
                        onValueChange = { answer = it.take(20) },
                        enabled = !busy,
                        label = { Text(challenge.optString("question", "验证答案")) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
                TextButton(onClick = onRefresh, enabled = !busy) { Text("刷新验证") }
                // The closed notice waits until a challenge exists, and a missing registrationOpen
                // key counts as closed.
                if (challenge != null && !challenge.optBoolean("registrationOpen", false)) {
                    Text("注册暂时关闭", color = MaterialTheme.colorScheme.error)
                }
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(checked = accepted, onCheckedChange = { accepted = it }, enabled = !busy)
                    Text("我已阅读并同意以下条款", modifier = Modifier.padding(top = 12.dp), fontSize = 13.sp)
                }
                Row(verticalAlignment = Alignment.Top) {
                    // The legal links stay clickable even while busy.
                    TextButton(onClick = { onLegal("terms") }) { Text("《用户服务协议》") }
                    TextButton(onClick = { onLegal("privacy") }) { Text("《隐私与数据权利》") }
                }
                if (error.isNotBlank() || message.isNotBlank()) {
                    Text(error.ifBlank { message }, fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !busy && challenge != null,
                onClick = onClick@{
                    // The first matching case wins. For example, closed registration plus an
                    // unchecked box reports only the closed message.
                    error = when {
                        challenge == null -> "正在加载验证"
                        challenge.optBoolean("registrationOpen", false).not() -> "注册暂时关闭"
                        accepted.not() -> "请同意用户服务协议和隐私与数据权利条款"
                        // Email and name are trimmed before the emptiness test but the password is
                        // not, so a password of only spaces passes here.
                        email.trim().isEmpty() || password.isEmpty() || name.trim().isEmpty() -> "请填写邮箱、昵称和密码"
                        password != confirmation -> "两次输入的密码不一致"
                        challenge.optBoolean("required", false) && answer.trim().isEmpty() -> "请填写验证答案"
                        else -> ""
                    }
                    // Any non-empty message stops submission and stays visible until one of the
                    // clearing fields is edited.
                    if (error.isNotEmpty()) return@onClick
                    onSubmit(
                        JSONObject()
                            .put("email", email.trim().lowercase())
                            .put("name", name.trim())
                            .put("password", password)
                            .put("confirmation", confirmation)
                            .put("referralCode", referral.trim())
                            .put("challengeId", challenge?.optString("id", "").orEmpty())
                            .put("challengeAnswer", answer.trim())
                            .put("privacyVersions", challenge?.optJSONObject("privacyVersions") ?: JSONObject())
                    )
                },
            ) {
                // While busy, the spinner replaces the label, and the button is disabled so it
                // cannot resubmit.
                if (busy) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                else Text("注册并登录")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") }
        },
    )
}
