/*
 * Registering in the app: 注册 → the Compose dialog with the portal's challenge → register → login.
 * The Compose test rule hosts MainActivity, as the dialog's busy spinner never lets plain
 * Robolectric idle.
 */
package com.teltetor.mobile;

import static androidx.compose.ui.test.ActionsKt.performClick;
import static androidx.compose.ui.test.ActionsKt.performScrollTo;
import static androidx.compose.ui.test.FiltersKt.isToggleable;
import static androidx.compose.ui.test.FindersKt.onNodeWithText;
import static androidx.compose.ui.test.TextActionsKt.performTextClearance;
import static androidx.compose.ui.test.TextActionsKt.performTextInput;
import static org.junit.Assert.assertTrue;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;

import kotlin.coroutines.EmptyCoroutineContext;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;

public class RegistrationTest extends AppTest {
    /**
     * The rule launches MainActivity itself, so the test takes compose.getActivity() rather than
     * calling open().
     */
    @Rule public final AndroidComposeTestRule<?, MainActivity> compose =
            AndroidComposeTestRule_androidKt.createAndroidComposeRule(MainActivity.class, EmptyCoroutineContext.INSTANCE);

    @Test public void registersThenLogsIn() throws Exception {
        MainActivity activity = compose.getActivity();
        click(activity, "注册");
        String answer = answer(activity, null);
        fill("邮箱", "demo@example.com");
        fill("昵称", "新会员");
        fill("密码", "new-password-1");
        fill("确认密码", "new-password-1");
        // The answer field is found by the challenge's question text, which serves as its label.
        fill(activity.registration.getChallenge().getString("question"), answer);
        // onNode requires the dialog to hold exactly one toggleable node; it is scrolled into view
        // before being clicked.
        performClick(performScrollTo(compose.onNode(isToggleable(), false)));
        performClick(onNodeWithText(compose, "注册并登录", false, false, false));
        // The server's refusal stays in the dialog; a new challenge and another email get through.
        until(() -> activity.registration.getMessage().contains("该邮箱已注册"));
        onNodeWithText(compose, "该邮箱已注册，请直接登录", false, false, false).assertExists("");
        // Kept so answer can tell the refreshed challenge apart by identity.
        JSONObject used = activity.registration.getChallenge();
        performClick(onNodeWithText(compose, "刷新验证", false, false, false));
        answer = answer(activity, used);
        performTextClearance(onNodeWithText(compose, "demo@example.com", false, false, false));
        fill("邮箱", "new@example.com");
        fill(activity.registration.getChallenge().getString("question"), answer);
        performClick(onNodeWithText(compose, "注册并登录", false, false, false));
        until(() -> screen(activity).contains("账户：new@example.com"));
        assertTrue(server.records.contains("register new@example.com"));
    }

    /** Waits for a challenge other than the one given and works out its sum. */
    private String answer(MainActivity activity, JSONObject other) throws Exception {
        // Compares by reference, so a refreshed challenge counts as new even if its question text
        // repeats. It also waits for busy to clear.
        until(() -> activity.registration.getChallenge() != null
                && activity.registration.getChallenge() != other && !activity.registration.getBusy());
        // Splitting on runs of non-digits yields the first two numbers; for example, "3 + 4 = ?"
        // gives ["3", "4"] and the answer "7".
        String[] terms = activity.registration.getChallenge().getString("question").split("[^0-9]+");
        return String.valueOf(Integer.parseInt(terms[0]) + Integer.parseInt(terms[1]));
    }

    /**
     * Locates the node by its visible text or label and types into it.
     */
    private void fill(String label, String text) {
        performTextInput(onNodeWithText(compose, label, false, false, false), text);
    }
}
