/*
 * Robolectric test that BackgroundService, once created, finds activity posted by another member
 * and raises separate message and call notifications for the group. Setup starts a ChatServer and
 * makes a group, then points the app at the server. It also signs the app's own client in through
 * an invite. The other member acts through plain HTTP requests made straight to the server,
 * bypassing the app's client. The service is destroyed in a finally block so it doesn't outlive
 * the test.
 */
package ru.brateria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    final Context context = RuntimeEnvironment.getApplication();
    ChatServer server;
    String group;

    @Before
    public void startServer() throws Exception {
        AppHarness.resetAppSingletons();
        server = new ChatServer().start(0);
        group = server.createGroup("Семья");
        System.setProperty("brateria.servers", server.url());
        new BrateRiaClient(context).createSession("Аня", server.createInvite(group, 5));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** A request by another member, made straight against the server. */
    static JSONObject as(ChatServer server, String token, String method, String path, JSONObject body) throws Exception {
        // A null body leaves the request without one, as GET needs. The response body is parsed as
        // a JSON object whatever the status.
        Request.Builder request = new Request.Builder().url(server.url() + path)
                .method(method, body == null ? null : RequestBody.create(body.toString(), MediaType.get("application/json")));
        if (token != null) request.header("Authorization", "Bearer " + token);
        // try-with-resources closes the response once its body is read.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    static String otherMember(ChatServer server, String group, String name) throws Exception {
        // A random installation id and device secret make each call a distinct device, and a fresh
        // invite admits it to the group. The returned access token is what the other requests
        // carry.
        JSONObject session = new JSONObject().put("display_name", name).put("installation_id", UUID.randomUUID().toString())
                .put("device_secret", UUID.randomUUID().toString()).put("invite_token", server.createInvite(group, 1));
        return as(server, null, "POST", "/api/v1/session", session).getString("access_token");
    }

    /**
     * Polls for up to 10 s for the notification with this id, running main-looper work between
     * checks. On timeout it returns null, which the caller's assertNotNull catches.
     */
    Notification awaitNotification(int id) throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(manager).getNotification(id) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void checkFindsANewMessageAndANewCall() throws Exception {
        String bob = otherMember(server, group, "Боря");
        // Each message needs its own client_message_id, here a random UUID.
        as(server, bob, "POST", "/api/v1/groups/" + group + "/messages",
                new JSONObject().put("client_message_id", UUID.randomUUID().toString()).put("text", "Привет"));
        as(server, bob, "POST", "/api/v1/groups/" + group + "/calls", new JSONObject());

        // Only create() is run; the checks rely on the work that create() starts.
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
        try {
            // Message and call notifications get different ids from notificationId, both keyed on
            // the group.
            Notification message = awaitNotification(BackgroundService.notificationId(group, false));
            assertNotNull(message);
            assertEquals("Семья", message.extras.getString(Notification.EXTRA_TITLE));
            // The text joins the sender's display name and the message text with ": ".
            assertEquals("Боря: Привет", message.extras.getString(Notification.EXTRA_TEXT));
            Notification call = awaitNotification(BackgroundService.notificationId(group, true));
            assertNotNull(call);
            assertEquals("Семья", call.extras.getString(Notification.EXTRA_TITLE));
        } finally {
            service.destroy();
        }
    }
}
