/*
 * Drives the group screens from the app while other members act through raw HTTP calls made by
 * post() and member(), so the screen sees changes it did not make itself. The tests cover sign-up
 * from an invite link and without an invite, the unread count rising while the list is open,
 * joining a group from a pasted link, falling back to saved chats once the server is stopped, the
 * members screen with online and in-call marks and its collapsed list, and search stepping through
 * matching groups in both directions. Each test waits with AppHarness.await for text to appear,
 * since responses arrive asynchronously.
 */
package ru.brateria;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// First run, the group list and the members screen, run from the screen against the chat server
// stand-in; "Аня" is the app's user, the others talk to the server directly.
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {
    @Rule public final AppHarness app = new AppHarness();

    @Test
    public void firstRunFromAnInviteLinkSignsUpAndShowsTheGroups() throws Exception {
        String group = app.server.createGroup("Семья");
        String token = app.server.createInvite(group, 1);
        // The activity starts from a join link, as a browser would open it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://api-primary.example/join?token=" + token))).setup().get();
        // The token from the link is already filled in on the form.
        assertNotNull(AppHarness.find(activity, token));
        AppHarness.click(activity, "Продолжить");
        // Pressing on without a name gives a prompt instead of a request.
        assertNotNull(AppHarness.find(activity, "Введите имя."));
        ((EditText) AppHarness.find(activity, "Ваше имя")).setText("Аня");
        AppHarness.click(activity, "Продолжить");
        AppHarness.await(() -> AppHarness.find(activity, "Семья") != null);
        // A new group has no last message yet.
        assertNotNull(AppHarness.find(activity, "Нет сообщений"));
    }

    @Test
    public void groupListLoadsRefreshesJoinsByLinkOpensAndFallsBackToTheCache() throws Exception {
        String family = app.server.createGroup("Семья");
        String work = app.server.createGroup("Работа");
        app.signIn("Аня", family);
        // Another member joins through the server directly, with a fresh installation id and an
        // invite of its own.
        String boris = member("Борис", family);
        // Posted by the other member, so it counts as unread for the app's user.
        post("/api/v1/groups/" + family + "/messages", boris, new JSONObject().put("text", "Привет"));
        MainActivity activity = app.launch();
        // The unread badge is found by its content description; its visible text is the bare
        // count.
        AppHarness.await(() -> AppHarness.find(activity, "Непрочитанных сообщений — 1") != null);
        assertNotNull(AppHarness.find(activity, "1"));
        post("/api/v1/groups/" + family + "/messages", boris, new JSONObject().put("text", "Как дела?"));
        // The second message raises the count on the open list without relaunching the activity.
        AppHarness.await(() -> AppHarness.find(activity, "Непрочитанных сообщений — 2") != null);

        AppHarness.click(activity, "＋ Добавить группу");
        AppHarness.click(activity, "Присоединиться");
        // Joining with an empty field gives a prompt rather than a request.
        assertNotNull(AppHarness.find(activity, "Введите код или ссылку приглашения."));
        ((EditText) AppHarness.find(activity, "Код или ссылка приглашения"))
                .setText("https://api-primary.example/join?token=" + app.server.createInvite(work, 1));
        AppHarness.click(activity, "Присоединиться");
        AppHarness.await(() -> AppHarness.find(activity, "Работа") != null);

        // The group name sits two levels below its clickable row, so row() climbs to it.
        row(activity, "Семья").performClick();
        AppHarness.await(() -> AppHarness.find(activity, "Как дела?") != null);
        // Once the server is stopped, going back to the list cannot refresh it.
        app.server.stop();
        AppHarness.click(activity, "Назад");
        // The list falls back to the chats saved earlier and says so in a toast.
        AppHarness.await(() -> "Нет сети. Показаны сохранённые чаты.".equals(ShadowToast.getTextOfLatestToast()));
        // The group joined earlier is still listed from the saved copy.
        assertNotNull(AppHarness.find(activity, "Работа"));
    }

    @Test
    public void membersShowOnlineAndCallMarksAndAllOnRequest() throws Exception {
        String family = app.server.createGroup("Семья");
        app.signIn("Аня", family);
        String boris = member("Борис", family);
        // A heartbeat marks the member online and starting a call marks them in the call; the
        // members screen combines both marks in one line.
        post("/api/v1/presence/heartbeat", boris, new JSONObject());
        post("/api/v1/groups/" + family + "/calls", boris, new JSONObject());
        // Nine more members, so the list is long enough to be cut short.
        for (int i = 1; i <= 9; i++) member("Гость " + i, family);
        MainActivity activity = app.launch();
        AppHarness.await(() -> AppHarness.find(activity, "Семья") != null);
        row(activity, "Семья").performClick();
        // Lets the chat open before its title is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the group name in the open chat brings up the members screen.
        AppHarness.click(activity, "Семья");
        AppHarness.await(() -> AppHarness.find(activity, "Борис") != null);
        assertNotNull(AppHarness.find(activity, "в сети · в звонке"));
        assertNotNull(AppHarness.find(activity, "Гость 8"));
        // The list stops before the last guest until all are asked for.
        assertNull(AppHarness.find(activity, "Гость 9"));
        AppHarness.click(activity, "Показать всех");
        assertNotNull(AppHarness.find(activity, "Гость 9"));
        // Once every member is shown, the button that asks for them is gone.
        assertNull(AppHarness.find(activity, "Показать всех"));
    }

    // Rules the first run rests on: a new device without an invite is refused by the server, and the
    // refusal is shown.
    @Test
    public void signUpWithoutInviteIsRefusedOnTheScreen() throws Exception {
        app.server.createGroup("Семья");
        MainActivity activity = app.launch();
        ((EditText) AppHarness.find(activity, "Ваше имя")).setText("Аня");
        // The name is filled in but no invite code is given.
        AppHarness.click(activity, "Продолжить");
        AppHarness.await(() -> AppHarness.find(activity, "Введите код приглашения.") != null);
    }

    // Group search steps through the matching groups both ways and wraps around at either end.
    @Test
    public void groupSearchStepsThroughMatchesAndWraps() throws Exception {
        String dacha = app.server.createGroup("Дача");
        app.signIn("Аня", dacha);
        for (String name : new String[] {"Работа", "Дача у озера"}) {
            app.client.executeRequest("POST", "/api/v1/groups/join",
                    new JSONObject().put("token", app.server.createInvite(app.server.createGroup(name), 1)).toString(), false, false);
        }
        MainActivity activity = app.launch();
        AppHarness.await(() -> AppHarness.find(activity, "Дача у озера") != null);
        AppHarness.click(activity, "Поиск по чатам и сообщениям");
        EditText input = (EditText) AppHarness.find(activity, "Поиск по чатам и сообщениям");
        input.setText("дача");
        // Action 3 is EditorInfo.IME_ACTION_SEARCH, the keyboard's search key.
        input.onEditorAction(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The lowercase query matches both groups whose names start with Дача, so the other group
        // is hidden and two matches remain.
        assertNull(AppHarness.find(activity, "Работа"));
        assertNotNull(AppHarness.find(activity, "1 из 2"));
        AppHarness.click(activity, "Следующее совпадение");
        assertNotNull(AppHarness.find(activity, "2 из 2"));
        // Stepping forward from the last of two matches wraps to the first.
        AppHarness.click(activity, "Следующее совпадение");
        assertNotNull(AppHarness.find(activity, "1 из 2"));
        // Stepping back from the first match wraps to the last.
        AppHarness.click(activity, "Предыдущее совпадение");
        assertNotNull(AppHarness.find(activity, "2 из 2"));
    }

    /** The clickable row that holds this group name. */
    private static View row(MainActivity activity, String name) {
        // Assumes the name text sits two levels below its clickable row.
        return (View) AppHarness.find(activity, name).getParent().getParent();
    }

    /** Signs up another member of the group straight at the server; returns its access token. */
    private String member(String name, String groupId) throws Exception {
        // The device secret is a fixed placeholder, and each call brings a random installation id,
        // so every call signs up a new member.
        return new JSONObject(post("/api/v1/session", null, new JSONObject().put("display_name", name)
                .put("installation_id", UUID.randomUUID().toString()).put("device_secret", "s")
                .put("invite_token", app.server.createInvite(groupId, 1)))).getString("access_token");
    }

    private String post(String path, String token, JSONObject body) throws Exception {
        Request.Builder request = new Request.Builder().url(app.server.url() + path)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        // Sign-up posts go without a token; other calls carry the member's bearer token.
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (okhttp3.Response response = new OkHttpClient().newCall(request.build()).execute()) {
            // Returns the body whatever the status code, so a refused call shows up as a failed
            // parse in the caller.
            return response.body().string();
        }
    }
}
