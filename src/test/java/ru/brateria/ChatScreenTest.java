/*
 * Drives MainActivity the way a user would, finding views by their visible text through
 * AppHarness, while a second member posts through the server's HTTP API directly. openChat sets
 * the scene every test relies on: a new group, a signed-in client, the second member with any
 * opening lines, an optional read position, and then the launched activity with the chat open and
 * its last line on screen. Message actions go through a long-press menu shown in a dialog. Waits
 * either use AppHarness.await or, in live, idle the main looper in real time.
 */
package ru.brateria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The chat screen of MainActivity against the chat server stand-in: history, sending (and the
// outbox), edit, delete, reply, reactions, search and the socket's live updates.
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    /**
     * The rule provides the server, the signed-in client, the context and the activity launcher
     * used by every test here.
     */
    @Rule public final AppHarness app = new AppHarness();
    /**
     * Set by openChat and read by Peer, so a Peer can only be made after openChat has created the
     * group.
     */
    private String group;
    private Peer bob;
    private MainActivity activity;
    /**
     * The text box, found through its Сообщение text and kept so that send can fill it.
     */
    private EditText composer;
    /** How far Аня has read before the chat opens. */
    private long readUpTo;

    /** Another member (Боб), talking to the stand-in over its HTTP API. */
    final class Peer {
        /**
         * Has its own HTTP client and token, so its requests never pass through BrateRiaClient or
         * its stored session.
         */
        final OkHttpClient http = new OkHttpClient();
        final String token;

        Peer(String name) throws Exception {
            // Creates a session with a fresh installation id and an invite into the current group,
            // keeping only the access token.
            token = call("POST", "/api/v1/session", ChatServer.obj("display_name", name, "installation_id", UUID.randomUUID().toString(),
                    "device_secret", "s", "invite_token", app.server.createInvite(group, 1))).getString("access_token");
        }

        JSONObject call(String method, String path, JSONObject body) throws Exception {
            Request.Builder request = new Request.Builder().url(app.server.url() + path).header("Authorization", "Bearer " + token);
            // OkHttp needs a null body for GET; other methods get the JSON as an application/json
            // body.
            request.method(method, body == null ? null : RequestBody.create(body.toString(), MediaType.get("application/json")));
            // The reply is always parsed as a JSON object, so this suits only endpoints that
            // answer with one.
            return new JSONObject(http.newCall(request.build()).execute().body().string());
        }

        JSONObject say(String text) throws Exception {
            // The returned message carries the id and group_seq used later to react to it and to
            // mark it read.
            return call("POST", "/api/v1/groups/" + group + "/messages", ChatServer.obj("text", text));
        }
    }

    /** Signs in as Аня with Боб in the group, Боб having said the given lines, and opens the chat. */
    private void openChat(String... lines) throws Exception {
        group = app.server.createGroup("Семья");
        app.signIn("Аня", group);
        // The second member joins only after the client has signed in, using the group id set just
        // above.
        bob = new Peer("Боб");
        for (String line : lines) bob.say(line);
        // The read position is posted before launch, so the activity opens with that much already
        // read; a value of 0 skips this step.
        if (readUpTo > 0) app.client.executeRequest("POST", "/api/v1/groups/" + group + "/read", "{\"group_seq\": " + readUpTo + "}", false, false);
        activity = app.launch();
        AppHarness.await(() -> AppHarness.find(activity, "Семья") != null);
        // The match is the title text, so clickable climbs to the row that handles the tap.
        clickable(AppHarness.find(activity, "Семья")).performClick();
        // Waits until the chat screen shows, its list is visible and, when there were opening
        // lines, the last one has loaded.
        AppHarness.await(() -> AppHarness.find(activity, "Сообщение") != null && scroll().isShown()
                && (lines.length == 0 || shown(lines[lines.length - 1])));
        composer = (EditText) AppHarness.find(activity, "Сообщение");
    }

    /** The message list's scroll view. */
    private android.widget.ScrollView scroll() {
        View view = AppHarness.find(activity, "Сообщение");
        // Three parents up from the text box is the container that also holds the message list;
        // this lookup depends on the screen's layout nesting.
        ViewGroup root = (ViewGroup) view.getParent().getParent().getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof android.widget.ScrollView) return (android.widget.ScrollView) root.getChildAt(i);
        }
        throw new AssertionError("no message list");
    }

    private static View clickable(View view) {
        while (!view.hasOnClickListeners() && !view.isLongClickable()) view = (View) view.getParent();
        return view;
    }

    private void send(String text) throws Exception {
        composer.setText(text);
        AppHarness.click(activity, "Отправить");
    }

    /** Long-presses the message with this text and clicks the action in its menu. */
    private void act(String text, String action) {
        clickable(AppHarness.find(activity, text)).performLongClick();
        // Idling runs the posted work that shows the menu dialog before the dialog is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the most recent dialog is searched, so the menu must be the last one opened.
        View button = inDialog(ShadowDialog.getLatestDialog(), action);
        assertNotNull("no action " + action, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View inDialog(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // Searches depth first and returns the first view whose whole text equals the given one.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private boolean shown(String text) {
        return AppHarness.find(activity, text) != null;
    }

    @Test
    public void historyOpensAtTheFirstUnreadMessageAndMarksItRead() throws Exception {
        String[] lines = new String[40];
        for (int i = 0; i < lines.length; i++) lines[i] = "строка " + (i + 1);
        readUpTo = 30;
        openChat(lines);
        // The chat opens at Аня's first unread message, not at the bottom.
        View first = clickable(AppHarness.find(activity, "строка 31"));
        AppHarness.await(() -> scroll().getScrollY() > 0);
        int top = scroll().getScrollY();
        assertTrue(first.getTop() >= top && first.getBottom() <= top + scroll().getHeight());
        // The list must not be at its bottom, where the scroll would equal content height minus
        // window height.
        assertTrue(top < scroll().getChildAt(0).getHeight() - scroll().getHeight());
        // Reaching the unread marker tells the server the chat was read.
        AppHarness.await(() -> new org.json.JSONArray(app.client.executeRequest("GET", "/api/v1/groups", null, false, false))
                .getJSONObject(0).getLong("read_seq") == 40);
    }

    @Test
    public void sendingShowsTheMessageDeliveredAndPinsTheListToTheBottom() throws Exception {
        openChat("привет");
        send("Привет, Боб");
        AppHarness.await(() -> shown("✓ доставлено"));
        assertTrue(shown("Привет, Боб"));
        // One second of looper time lets delayed scrolls run before the position is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View content = scroll().getChildAt(0);
        // Pinned to the bottom means scrolled to content height minus window height, or to 0 when
        // the content is shorter than the window.
        assertEquals(Math.max(0, content.getHeight() - scroll().getHeight()), scroll().getScrollY());
    }

    @Test
    public void aMessageSentOfflineWaitsInTheOutboxAndGoesOutLater() throws Exception {
        openChat("привет");
        // The server can't be reached: every connection is dropped at once.
        app.server.web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // From here every request fails before any answer arrives.
                return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
            }
        });
        send("Ты где?");
        // The message shows at once, with a label starting with ожидает отправки, while it waits
        // in the outbox.
        AppHarness.await(() -> shown("Ты где?") && AppHarness.texts(activity).stream().anyMatch(t -> t.startsWith("ожидает отправки")));
        // Putting ChatServer back as the dispatcher lets the queued message go out with no further
        // user action.
        app.server.web.setDispatcher(app.server);
        AppHarness.await(() -> shown("✓ доставлено"));
        assertTrue(shown("Ты где?"));
    }

    @Test
    public void editingReplacesTheText() throws Exception {
        openChat();
        send("Превет");
        AppHarness.await(() -> shown("✓ доставлено"));
        act("Превет", "Редактировать");
        // Choosing edit loads the message's text into the composer.
        assertEquals("Превет", composer.getText().toString());
        composer.setText("Привет");
        AppHarness.click(activity, "Сохранить");
        AppHarness.await(() -> shown("Привет") && shown("изменено"));
        // The old text is gone from the screen instead of being shown next to the new one.
        assertNull(AppHarness.find(activity, "Превет"));
    }

    @Test
    public void deletingAsksAndHidesTheMessage() throws Exception {
        openChat();
        send("лишнее");
        AppHarness.await(() -> shown("✓ доставлено"));
        act("лишнее", "Удалить");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The message stays in place as an [удалено] placeholder.
        AppHarness.await(() -> shown("[удалено]"));
        assertNull(AppHarness.find(activity, "лишнее"));
    }

    @Test
    public void replyQuotesTheMessage() throws Exception {
        openChat("Кто купит хлеб?");
        act("Кто купит хлеб?", "Ответить");
        assertTrue(shown("В ответ Боб"));
        send("Я куплю");
        // The sent message shows the quote as ↩, the author and the text, and the reply marker is
        // gone after sending.
        AppHarness.await(() -> shown("↩ Боб: Кто купит хлеб?") && shown("✓ доставлено"));
        assertTrue(AppHarness.find(activity, "В ответ Боб") == null);
    }

    @Test
    public void reactionIsAddedFromTheMenuAndRemovedFromItsTag() throws Exception {
        openChat("Ура");
        // The emoji is picked straight from the long-press menu.
        act("Ура", "👍");
        AppHarness.await(() -> shown("👍 1"));
        // Tapping the counter takes back the reaction, so the tag disappears.
        AppHarness.click(activity, "👍 1");
        AppHarness.await(() -> !shown("👍 1"));
    }

    @Test
    public void searchStepsThroughTheMatches() throws Exception {
        // Two of the three lines contain кот, so the search counts 2 matches.
        openChat("кот спит", "собака", "кот ест");
        AppHarness.click(activity, "Поиск в чате");
        EditText input = (EditText) AppHarness.find(activity, "Поиск в чате");
        input.setText("кот");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown("1 из 2"));
        // Next moves from 1 to 2 and then wraps back to 1; previous from 1 wraps around to 2.
        AppHarness.click(activity, "Следующее совпадение");
        assertTrue(shown("2 из 2"));
        AppHarness.click(activity, "Следующее совпадение");
        assertTrue(shown("1 из 2"));
        AppHarness.click(activity, "Предыдущее совпадение");
        assertTrue(shown("2 из 2"));
        input.setText("мышь");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        // A term with no match shows the not-found text instead of a count.
        assertTrue(shown("Ничего не найдено"));
    }

    @Test
    public void socketEventsUpdateTheOpenChat() throws Exception {
        openChat();
        send("Как дела?");
        AppHarness.await(() -> shown("✓ доставлено"));
        // Without advancing the clock, so the 4 s history poll never runs: only the socket brings these.
        JSONObject hello = bob.say("Отлично");
        live(() -> shown("Отлично"));
        // Marking read up to the second member's message also covers the earlier own message, and
        // there is no other member, so it shows as read by all.
        bob.call("POST", "/api/v1/groups/" + group + "/read", ChatServer.obj("group_seq", hello.getLong("group_seq")));
        live(() -> shown("✓✓ прочитано всеми"));
        bob.call("POST", "/api/v1/groups/" + group + "/messages/" + hello.getString("id") + "/reactions", ChatServer.obj("emoji", "🔥"));
        live(() -> shown("🔥 1"));
        bob.call("PATCH", "/api/v1/me", ChatServer.obj("display_name", "Борис"));
        live(() -> AppHarness.texts(activity).stream().anyMatch(t -> t.startsWith("Борис")));
        // Presence: the members screen (from the chat's title) marks Борис online once he is.
        AppHarness.click(activity, "Семья");
        live(() -> shown("Борис") && shown("не в сети"));
        // Counts the offline labels before the heartbeat; the test passes on any drop in that
        // count, not on a fixed text.
        long offline = AppHarness.texts(activity).stream().filter("не в сети"::equals).count();
        bob.call("POST", "/api/v1/presence/heartbeat", new JSONObject());
        live(() -> AppHarness.texts(activity).stream().filter("не в сети"::equals).count() < offline);
    }

    private void live(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 20 ms, about four seconds of real time; idle() runs only tasks
        // already due, so socket updates get handled while timed tasks stay put.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }
}
