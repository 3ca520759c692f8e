package ru.brateria;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// MainActivity starting against the chat server stand-in: the sign-up form without a session,
// the group list with one.
@RunWith(RobolectricTestRunner.class)
public class FirstScreenTest {
    @Rule public final AppHarness app = new AppHarness();

    @Test
    public void withoutSessionTheSignUpFormSignsInAndOpensTheGroups() throws Exception {
        String group = app.server.createGroup("Семья");
        MainActivity activity = app.launch();
        // The version line saying the server is reachable appears only after the start's requests
        // are answered.
        AppHarness.await(() -> AppHarness.find(activity, "Версия 0.9.19 · сервер доступен") != null);
        // Nobody has signed in yet, so no session can have ended, once the start's requests are answered.
        Thread.sleep(1000);
        // Runs anything those requests posted to the main looper before checking for the notice.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppHarness.find(activity, "Сессия завершена. Войдите снова."));
        ((EditText) AppHarness.find(activity, "Ваше имя")).setText("Аня");
        ((EditText) AppHarness.find(activity, "Код или ссылка приглашения")).setText(app.server.createInvite(group, 1));
        // Name and invite together are what the form submits to sign in.
        AppHarness.click(activity, "Продолжить");
        AppHarness.await(() -> AppHarness.find(activity, "Семья") != null);
        // The form's button disappears once the group list has replaced it.
        assertNull(AppHarness.find(activity, "Продолжить"));
    }

    @Test
    public void withSessionTheGroupListShows() throws Exception {
        app.signIn("Аня", app.server.createGroup("Семья"));
        MainActivity activity = app.launch();
        AppHarness.await(() -> AppHarness.find(activity, "Семья") != null);
        // A freshly created group has no messages, so its row shows this placeholder.
        assertNotNull(AppHarness.find(activity, "Нет сообщений"));
        assertFalse(AppHarness.texts(activity).contains("Ваше имя"));
    }
}
