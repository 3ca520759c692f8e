/*
 * Handles Firebase Cloud Messaging. It sets up Firebase from a config fetched from the server,
 * reports the device token, and turns each push into a notification or call-invite handling.
 * Tokens flow from a background fetchConfigAndToken, through getToken on the main thread, to
 * registerToken, which posts from another thread; onNewToken joins at registerToken. Network calls
 * run on fresh threads and swallow their errors.
 */
package ru.brateria;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class PushService extends FirebaseMessagingService {
    public static final String CHANNEL_MESSAGES = "brateria_messages";
    public static final String CHANNEL_CALLS = "brateria_calls";
    public static final String CHANNEL_ONGOING_CALL = "brateria_call_status";

    /**
     * Loads the push configuration from the server on a background thread,
     * initializes Firebase with it and registers the current token.
     */
    public static void initializeAndFetchToken(Context ctx) {
        // Returns at once; the config request and Firebase setup run on a new thread.
        new Thread(() -> fetchConfigAndToken(ctx)).start();
    }

    static void fetchConfigAndToken(Context ctx) {
        try {
            BrateRiaClient client = new BrateRiaClient(ctx);
            JSONObject config = new JSONObject(
                    client.executeRequest("GET", "/api/v1/push/config", null, false, false));
            // A disabled config ends here, before Firebase is touched, so no token is fetched or
            // sent.
            if (!config.optBoolean("enabled")) {
                return;
            }
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setProjectId(config.optString("project_id"))
                    .setApplicationId(config.optString("app_id"))
                    .setApiKey(config.optString("api_key"))
                    .setGcmSenderId(config.optString("sender_id"))
                    .build();
            // Only the first registered Firebase app is compared, by project id and app id.
            if (!FirebaseApp.getApps(ctx).isEmpty()) {
                FirebaseApp app = FirebaseApp.getApps(ctx).get(0);
                FirebaseOptions current = app.getOptions();
                // An app set up for another project is dropped and initialized again below.
                if (!config.optString("project_id").equals(current.getProjectId())
                        || !config.optString("app_id").equals(current.getApplicationId())) {
                    app.delete();
                }
            }
            // Checked again because the delete above may have emptied the list; if a matching app
            // is still there it is kept, and the freshly built options go unused.
            if (FirebaseApp.getApps(ctx).isEmpty()) {
                FirebaseApp.initializeApp(ctx, options);
            }
            // The success listener runs on the main thread; registration then moves its network
            // call to another thread.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(TaskExecutors.MAIN_THREAD, token -> checkAndRegisterToken(ctx, token));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onNewToken(String token) {
        // Firebase calls this when the token changes; unlike the getToken path, there is no empty
        // check before sending.
        registerToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // A missing or blank type defaults to message, so a payload with only a group_id still
        // yields a new-message notification.
        String type = value(msg.getData().get("type"), "message");
        String groupId = value(msg.getData().get("group_id"), "");
        String callId = value(msg.getData().get("call_id"), "");
        String caller = value(msg.getData().get("caller_name"), "Участник");
        // Channels are created before any notification is posted; creating them again for existing
        // ids leaves their importance unchanged.
        createChannels(this);
        new Thread(() -> sendHeartbeat()).start();
        if ("call".equals(type) && !groupId.isEmpty() && !callId.isEmpty()) {
            // Dropped while this device's own outgoing call in the group is pending, or when
            // CallPrefs matches the call id against the "call_initiator_<groupId>" entry.
            if (CallPrefs.isOutgoingCallActive(this, groupId) ||
                    CallPrefs.storedValueEquals(this, "call_initiator_" + groupId, callId)) {
                return;
            }
            // An invite this device already joined is ignored.
            if (CallPrefs.wasJoinedBy(this, groupId, callId)) return;
            // While the invite is still pending locally, the incoming-call UI shows at once,
            // without waiting for the server.
            if (CallService.isInvitePending(this, groupId, callId)) {
                CallService.showIncomingCall(this, groupId, callId, caller);
            }
            // The server check runs afterwards on its own thread and cancels the incoming call if
            // the invite is no longer live.
            new Thread(() -> handleInvite(PushService.this, groupId, callId)).start();
        } else if ("call_missed".equals(type) && !groupId.isEmpty()) {
            showMissedCall(groupId, caller);
        } else if (!groupId.isEmpty()) {
            // Any other type with a non-empty group id shows a message notification; without a
            // group id the push shows nothing.
            showGroupMessage(groupId);
        }
    }

    private static void checkAndRegisterToken(Context ctx, String token) {
        if (token == null || token.isEmpty()) return;
        registerToken(ctx, token);
    }

    static void registerToken(Context ctx, String token) {
        new Thread(() -> sendTokenToServer(ctx, token)).start();
    }

    private static void sendTokenToServer(Context ctx, String token) {
        try {
            BrateRiaClient client = new BrateRiaClient(ctx);
            JSONObject payload = new JSONObject();
            payload.put("token", token);
            payload.put("platform", "android");
            // Posts {"token": ..., "platform": "android"}; a failure is ignored and not retried.
            client.request("POST", "/api/v1/push/token", payload.toString());
        } catch (Exception ignored) {
        }
    }

    private void handleInvite(PushService svc, String groupId, String callId) {
        // Keeps the incoming call only when the server still invites; any other answer cancels it.
        if (svc.serverStillInvites(groupId, callId)) return;
        CallService.cancelIncomingCall(svc, groupId, callId);
    }

    void sendHeartbeat() {
        try {
            BrateRiaClient client = new BrateRiaClient(this);
            client.request("POST", "/api/v1/presence/heartbeat", "{}");
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when the server reports a non-ended call with this callId, started by
     * someone else, and the invite is still pending locally after the participant update.
     */
    private boolean serverStillInvites(String groupId, String callId) {
        try {
            BrateRiaClient client = new BrateRiaClient(this);
            String myUserId = getSharedPreferences("brateria", MODE_PRIVATE)
                    .getString("user_id", "");
            String response = client.executeRequest(
                    "GET", "/api/v1/groups/" + groupId + "/calls", null,
                    false, false);
            JSONObject data = BrateRiaClient.parseJsonObject(response);
            JSONObject active = CallPayloadParser.getCallObject(data);
            // A blank or literal "null" response, no call object, or an ended call all give false.
            if (!CallPayloadParser.isBlankValue(response)
                    && active != null
                    && !"ended".equals(active.optString("status"))) {
                String activeCallId = active.optString("id", "");
                // If the push carries call y but the server's active call is x, this returns false
                // and the invite is cancelled.
                if (!callId.equals(activeCallId)) return false;
                String initiatorId = active.optString("initiator_id", "");
                // When this user started the call, dismissOwnCall runs here, and handleInvite then
                // also cancels the incoming call.
                if (!myUserId.isEmpty() && myUserId.equals(initiatorId)) {
                    CallService.dismissOwnCall(this, groupId, activeCallId);
                    return false;
                }
                CallService.handleParticipantUpdate(this, groupId, activeCallId,
                        myUserId, CallPayloadParser.getParticipants(data));
                return CallService.isInvitePending(this, groupId, callId);
            }
            return false;
        } catch (Exception ignored) {
            // If the request or parsing fails, the local pending state decides, so an unreachable
            // server does not by itself drop the invite.
            return CallService.isInvitePending(this, groupId, callId);
        }
    }

    private void showGroupMessage(String groupId) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("open_group_id", groupId);
        // Using the group hash as request code gives each group its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes its extras and FLAG_IMMUTABLE keeps them from being
        // altered.
        PendingIntent pi = PendingIntent.getActivity(
                this, groupId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_MESSAGES);
        b.setSmallIcon(LauncherIconResources.ic_launcher);
        b.setContentTitle("Новое сообщение");
        b.setContentText("BrateRiaRu");
        b.setAutoCancel(true);
        b.setContentIntent(pi);
        b.setPriority(0);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification id is also the group hash, so a newer message in the same group
        // replaces the older one.
        if (nm != null) nm.notify(groupId.hashCode(), b.build());
    }

    private void showMissedCall(String groupId, String caller) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("open_group_id", groupId);
        // Adding 100000 keeps missed-call ids apart from message ids of the same group: hash 42
        // gives message id 42 and missed-call id 100042.
        PendingIntent pi = PendingIntent.getActivity(
                this, groupId.hashCode() + 100000, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_CALLS);
        b.setSmallIcon(LauncherIconResources.ic_launcher);
        b.setContentTitle("Пропущенный звонок");
        b.setContentText(caller);
        b.setAutoCancel(true);
        b.setContentIntent(pi);
        b.setPriority(0);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(groupId.hashCode() + 100000, b.build());
    }

    private static String value(String raw, String fallback) {
        return raw == null || raw.trim().isEmpty() ? fallback : raw;
    }

    public static void createChannels(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Three channels: messages at default importance, incoming calls at high, and ongoing-call
        // status at low with no badge and no sound.
        NotificationChannel messages = new NotificationChannel(
                CHANNEL_MESSAGES,
                "Новые сообщения",
                NotificationManager.IMPORTANCE_DEFAULT);
        messages.setShowBadge(true);
        NotificationChannel calls = new NotificationChannel(
                CHANNEL_CALLS,
                "Входящие звонки",
                NotificationManager.IMPORTANCE_HIGH);
        calls.setShowBadge(true);
        NotificationChannel ongoingCall = new NotificationChannel(
                CHANNEL_ONGOING_CALL,
                "Текущий звонок",
                NotificationManager.IMPORTANCE_LOW);
        ongoingCall.setShowBadge(false);
        ongoingCall.setSound(null, null);
        nm.createNotificationChannel(messages);
        nm.createNotificationChannel(calls);
        nm.createNotificationChannel(ongoingCall);
    }
}
