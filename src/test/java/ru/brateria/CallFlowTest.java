package ru.brateria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import io.livekit.android.renderer.TextureViewRenderer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Call jobs through the app's classes against the chat server stand-in: the app's user is "Аня";
// "Борис" is another member who talks to the server directly.
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {
    /**
     * The harness supplies the app context, server and client, which the fields below copy before
     * each test.
     */
    @Rule public final AppHarness harness = new AppHarness();
    final Application app = harness.context;
    ChatServer server;
    String group;
    String boris;
    BrateRiaClient client;
    String me;

    @Before
    public void signIn() throws Exception {
        server = harness.server;
        client = harness.client;
        group = server.createGroup("Семья");
        me = harness.signIn("Аня", group);
        // Boris signs in straight against the server, so he never touches the app's client or its
        // stored session.
        boris = new JSONObject(post("/api/v1/session", null, new JSONObject().put("display_name", "Борис")
                .put("installation_id", UUID.randomUUID().toString()).put("device_secret", "s")
                .put("invite_token", server.createInvite(group, 1)))).getString("access_token");
    }

    @After
    public void stop() {
        // Call state lives in static managers, so it is reset after each test to keep one call
        // from reaching the next.
        CallManager.resetCallState(app, true);
        CallStateManager.reset();
    }

    String post(String path, String token, JSONObject body) throws Exception {
        Request.Builder request = new Request.Builder().url(server.url() + path)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (okhttp3.Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    JSONObject call() throws Exception {
        return new JSONObject(client.executeRequest("GET", "/api/v1/groups/" + group + "/calls", null, false, false)).optJSONObject("call");
    }

    /**
     * Returns the field from the app user's own participant entry, or "" when absent. There must
     * be a current call, or this throws.
     */
    String myStatus(String field) throws Exception {
        JSONArray participants = call().getJSONArray("participants");
        for (int i = 0; i < participants.length(); i++) {
            if (participants.getJSONObject(i).getString("user_id").equals(me)) return participants.getJSONObject(i).optString(field);
        }
        return "";
    }

    void await(Callable<Boolean> condition) throws Exception {
        AppHarness.await(condition);
    }

    /**
     * Counts video renderer views anywhere under the given view.
     */
    int renderers(View view) {
        int count = view instanceof TextureViewRenderer ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) count += renderers(((ViewGroup) view).getChildAt(i));
        return count;
    }

    /**
     * Finds a visible view by content description. Hidden views with the same label are skipped,
     * and no match fails the test.
     */
    View button(CallActivity activity, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) if (view.isShown()) return view;
        throw new AssertionError(label);
    }

    // The chat screen's call button: the call is started and joined, and the call screen opens.
    ActivityController<CallActivity> startAndJoin() throws Exception {
        MainActivity main = harness.launch();
        await(() -> AppHarness.find(main, "Семья") != null);
        // The group's row in the list opens the chat.
        View row = AppHarness.find(main, "Семья");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        await(() -> AppHarness.find(main, "Начать аудиозвонок") != null);
        AppHarness.click(main, "Начать аудиозвонок");
        // The app may ask for the notification permission first; the call screen is what the button opens.
        await(() -> {
            while (shadowOf(main).peekNextStartedActivity() != null && shadowOf(main).peekNextStartedActivity().getComponent() == null) shadowOf(main).getNextStartedActivity();
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        // The captured intent is not launched by itself, so it is built into the call screen here.
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, intent).setup();
        await(() -> "connected".equals(CallManager.getState()));
        return screen;
    }

    @Test
    public void startedCallConnectsSendsHeartbeatsAndHangsUp() throws Exception {
        ActivityController<CallActivity> screen = startAndJoin();
        CallActivity activity = screen.get();
        await(() -> "connected".equals(myStatus("connection_status")));
        Intent service;
        // Other services may have been started first, so they are skipped until the CallService
        // start.
        do service = shadowOf(app).getNextStartedService(); while (!CallService.class.getName().equals(service.getComponent().getClassName()));
        assertEquals(CallService.ACTION_START, service.getAction());
        // The microphone chosen before connecting is switched on once connected.
        await(CallManager::isMicrophoneEnabled);
        button(activity, "Завершить").performClick();
        await(() -> call() == null);
        assertFalse(CallManager.isInCall());
        // Hanging up also stops the call service.
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        await(activity::isFinishing);
    }

    @Test
    public void micCameraAndCameraSwitchFollowTheButtons() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CallActivity activity = startAndJoin().get();
        await(CallManager::isMicrophoneEnabled);
        button(activity, "Микрофон").performClick();
        await(() -> !CallManager.isMicrophoneEnabled());
        // The audio route popup offers earpiece and speaker (no Bluetooth device here).
        button(activity, "Звук").performClick();
        // The latest popup is the route menu, and its second entry is the speaker.
        ViewGroup routes = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(2, routes.getChildCount());
        routes.getChildAt(1).performClick();
        assertEquals("speaker", CallManager.getRoute());
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        button(activity, "Камера").performClick();
        await(() -> !CallManager.getCameraList().isEmpty());
        assertTrue(CallManager.isCameraEnabled());
        // The media identity is the user's id, so the own tile in the grid shows the camera.
        assertEquals(me, CallManager.getCameraList());
        await(() -> renderers(activity.getWindow().getDecorView()) == 1);
        // The own front camera is mirrored; after the switch the back camera is not.
        assertEquals(-1f, CallManager.getCameraRenderer(activity, me).getScaleX(), 0f);
        button(activity, "Сменить камеру").performClick();
        await(() -> CallManager.getCameraRenderer(activity, me).getScaleX() == 1f);
        button(activity, "Камера").performClick();
        await(() -> CallManager.getCameraList().isEmpty());
        assertFalse(CallManager.isCameraEnabled());
    }

    @Test
    public void incomingCallRingsAndIsDeclined() throws Exception {
        String callId = new JSONObject(post("/api/v1/groups/" + group + "/calls", boris, new JSONObject()))
                .getJSONObject("call").getString("id");
        // A fresh invite from Boris should ring.
        assertTrue(CallService.shouldShowIncomingCall(app, group, callId));
        CallService.showIncomingCall(app, group, callId, "Семья");
        assertTrue(CallStateManager.hasActiveCall());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification ringing = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("brateria_calls", ringing.getChannelId());
        // The ringing notification's full-screen intent is what opens the call screen.
        Intent open = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        CallActivity activity = Robolectric.buildActivity(CallActivity.class, open).setup().get();
        button(activity, "Отклонить").performClick();
        await(() -> "declined".equals(myStatus("status")));
        assertTrue(activity.isFinishing());
        assertFalse(CallStateManager.hasActiveCall());
        // Declining also clears the ringing notification.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // A declined invite does not ring again.
        assertFalse(CallService.shouldShowIncomingCall(app, group, callId));
    }

    @Test
    public void ringingGoesOnWhileTheCallIsActiveAndStopsOnceItEnds() throws Exception {
        String callId = new JSONObject(post("/api/v1/groups/" + group + "/calls", boris, new JSONObject()))
                .getJSONObject("call").getString("id");
        CallService.showIncomingCall(app, group, callId, "Семья");
        // Ringing must still be active after 3 s of uptime.
        long ringing = android.os.SystemClock.uptimeMillis();
        await(() -> android.os.SystemClock.uptimeMillis() - ringing > 3_000);
        assertTrue(CallStateManager.hasActiveCall());
        // Boris leaving ends the call, and the ringer has to notice this by itself.
        post("/api/v1/groups/" + group + "/calls/" + callId + "/leave", boris, new JSONObject());
        await(() -> !CallStateManager.hasActiveCall());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        // The last broadcast sent is the call-ended action.
        assertEquals("ru.brateria.CALL_ENDED", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void acceptedCallClosesWhenAnotherMemberEndsIt() throws Exception {
        String callId = new JSONObject(post("/api/v1/groups/" + group + "/calls", boris, new JSONObject()))
                .getJSONObject("call").getString("id");
        // Built by hand with only the group_id and call_id extras.
        Intent open = new Intent(app, CallActivity.class).putExtra("group_id", group).putExtra("call_id", callId);
        CallActivity activity = Robolectric.buildActivity(CallActivity.class, open).setup().get();
        button(activity, "Принять").performClick();
        await(() -> "connected".equals(CallManager.getState()));
        assertEquals("joined", myStatus("status"));
        // The call.ended that Boris's hang-up brings is passed on as the call-ended broadcast.
        CallService.sendCallEndedBroadcast(app, group, callId);
        await(activity::isFinishing);
        assertFalse(CallManager.isInCall());
    }

    @Test
    public void callEndedBroadcastWithoutACallIdClosesTheCallScreen() throws Exception {
        CallActivity activity = startAndJoin().get();
        // Carries no call_id and is limited to the app's own package.
        app.sendBroadcast(new Intent(CallActivity.ACTION_CALL_ENDED).setPackage(app.getPackageName()));
        await(activity::isFinishing);
    }

    @Test
    public void failingHeartbeatsDropTheCallAfterTenSeconds() throws Exception {
        CallActivity activity = startAndJoin().get();
        await(() -> "connected".equals(myStatus("connection_status")));
        // From here on every heartbeat fails.
        server.stop();
        // The failure window is measured on the wall clock, so the looper runs in step with it.
        long failingSince = System.currentTimeMillis();
        while (CallManager.isInCall() && System.currentTimeMillis() - failingSince < 20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        long window = System.currentTimeMillis() - failingSince;
        assertFalse(CallManager.isInCall());
        // The call must drop no sooner than 10 s after failures begin and within 17 s, leaving
        // slack for the polling steps.
        assertTrue("dropped after " + window + " ms", window >= 10_000 && window < 17_000);
        // The drop must be recorded as made by the app itself.
        assertTrue(CallManager.consumeSelfDropped());
        await(activity::isFinishing);
    }
}
