package ru.brateria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /**
     * The same Robolectric application context both the client and the service use.
     */
    final Context context = RuntimeEnvironment.getApplication();
    ChatServer server;
    String group;

    @Before
    public void startServer() throws Exception {
        // Clears app state kept in singletons, so nothing carries over from a previous test.
        AppHarness.resetAppSingletons();
        server = new ChatServer().start(0);
        group = server.createGroup("Семья");
        System.setProperty("brateria.servers", server.url());
        // Signs the user in before each test, so pushes are handled with a session in place.
        new BrateRiaClient(context).createSession("Аня", server.createInvite(group, 5));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** The next request with this path, letting the main looper run queued callbacks meanwhile. */
    static RecordedRequest awaitRequest(ChatServer server, String path) throws Exception {
        // Polls for up to 10 seconds, 50 ms at a time, skipping requests to other paths, and fails
        // with an AssertionError when none comes.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Callbacks waiting on the main looper may be the ones that send the request, so they
            // run on each pass.
            shadowOf(Looper.getMainLooper()).idle();
            RecordedRequest request = server.web.takeRequest(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (request != null && request.getPath().startsWith(path)) return request;
        }
        throw new AssertionError("no request to " + path);
    }

    /** Delivered the way the Firebase stand-in hands a push to the app's messaging service. */
    void push(String... extras) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        // Extras come as key, value pairs in order, so an even number of arguments is expected.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // Creates the service and hands it the intent through onStartCommand, with flags 0 and
        // start id 1.
        Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
    }

    Notification shown(int id) {
        // Null when no notification with this id is showing.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void tokenIsFetchedFromFirebaseAndRegisteredWithTheServer() throws Exception {
        // The stand-in server reads each body, so a copy is kept on the way in.
        StringBuffer tokenBody = new StringBuffer();
        server.web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().equals("/api/v1/push/token")) tokenBody.append(request.getBody().clone().readUtf8());
                return server.dispatch(request);
            }
        });
        // The token comes back asynchronously, so the loop below waits for its registration.
        PushService.initializeAndFetchToken(context);
        long deadline = System.currentTimeMillis() + 10000;
        while (tokenBody.length() == 0 && System.currentTimeMillis() < deadline) {
            // The token arrives through a listener on the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        JSONObject body = new JSONObject(tokenBody.toString());
        // The stand-in's token starts with the sender id the server's push config names.
        assertTrue(body.getString("token").startsWith("0:"));
        // The registration names the platform alongside the token.
        assertEquals("android", body.getString("platform"));
    }

    @Test
    public void messagePushPostsTheGroupNotification() {
        push("type", "message", "group_id", group);
        // A message notification is keyed by the group id's hash, so further pushes for the same
        // group replace it.
        Notification n = shown(group.hashCode());
        assertEquals("Новое сообщение", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PushService.CHANNEL_MESSAGES, n.getChannelId());
        assertEquals(LauncherIconResources.ic_launcher, n.getSmallIcon().getResId());
    }

    @Test
    public void callPushRingsAndMissedCallPushIsKeptApart() throws Exception {
        push("type", "call", "group_id", group, "call_id", "c-1", "caller_name", "Боря");
        // Ringing uses the call id from BackgroundService, kept apart from the message
        // notification's id.
        Notification ringing = shown(BackgroundService.notificationId(group, true));
        assertEquals("Боря", ringing.extras.getString(Notification.EXTRA_TITLE));
        // The server has no such call, so the check after the push takes the ringing away.
        awaitRequest(server, "/api/v1/groups/" + group + "/calls");
        // The ringing is removed some time after that request, so the test polls for up to 5
        // seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (shown(BackgroundService.notificationId(group, true)) != null && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertNull(shown(BackgroundService.notificationId(group, true)));

        push("type", "call_missed", "group_id", group, "caller_name", "Боря");
        // The missed call sits 100000 above the group's message id, so it does not replace a
        // message notification.
        Notification missed = shown(group.hashCode() + 100000);
        assertEquals("Пропущенный звонок", missed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Боря", missed.extras.getString(Notification.EXTRA_TEXT));
        // A missed call posts nothing under the message notification's id.
        assertNull(shown(group.hashCode()));
    }

    @Test
    public void ownOrJoinedCallPushDoesNotRing() {
        // Stores c-2 as a call this device started or joined in the group, the same id the push
        // below carries.
        context.getSharedPreferences("brateria", 0).edit().putString("call_initiator_" + group, "c-2").apply();
        push("type", "call", "group_id", group, "call_id", "c-2");
        // A push for the stored call does not ring.
        assertNull(shown(BackgroundService.notificationId(group, true)));
    }
}
