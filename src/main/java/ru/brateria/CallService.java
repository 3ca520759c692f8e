package ru.brateria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the ongoing-call notification in the foreground while a call runs, and holds the call state
 * kept in the "brateria" preferences: who started a call, which call this device joined, and which
 * invite is no longer pending (declined, missed or left).
 */
public final class CallService extends Service {
    public static final String ACTION_START = "ru.brateria.CALL_START";
    public static final String ACTION_CAMERA = "ru.brateria.CALL_CAMERA";
    static final String CHANNEL_CALLS = "brateria_calls";
    static final String CHANNEL_CALL_STATUS = "brateria_call_status";
    static final int ONGOING_ID = 4200;

    private boolean camera;

    private Bundle call = new Bundle();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CAMERA.equals(intent.getAction())) {
            camera = intent.getBooleanExtra("camera", false);
        } else if (intent != null && intent.getExtras() != null) {
            call = intent.getExtras();
        }
        String groupName = call.getString("group_name");
        createChannels(this);
        Intent open = new Intent(this, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(call);
        PendingIntent content = PendingIntent.getActivity(this, ONGOING_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL_CALL_STATUS)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle(groupName == null || groupName.isEmpty() ? "Звонок" : groupName)
                .setContentText(camera ? "Идёт видеозвонок" : "Идёт звонок")
                .setContentIntent(content)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ONGOING_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        } else {
            startForeground(ONGOING_ID, notification);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    static void createChannels(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel calls = new NotificationChannel(CHANNEL_CALLS, "Входящие звонки",
                NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel status = new NotificationChannel(CHANNEL_CALL_STATUS, "Текущий звонок",
                NotificationManager.IMPORTANCE_LOW);
        status.setShowBadge(false);
        status.setSound(null, null);
        nm.createNotificationChannel(calls);
        nm.createNotificationChannel(status);
    }

    // The same id as BackgroundService.notificationId(groupId, true), which cancels it when the
    // group's call is gone.
    static int incomingId(String groupId) {
        return 500000 + ((groupId.hashCode() & 0x7fffffff) % 400000);
    }

    static String initiatorKey(String groupId) {
        return "call_initiator_" + groupId;
    }

    public static void saveCallInitiator(Context context, String groupId, String callId) {
        CallPrefs.getPrefs(context).edit().putString(initiatorKey(groupId), callId).apply();
    }

    public static void saveCallJoined(Context context, String groupId, String callId) {
        CallPrefs.getPrefs(context).edit().putString(CallPrefs.joinedKey(groupId), callId).apply();
    }

    // The invite for this call is no longer pending: it was declined, it rang out, or it was left.
    public static void saveCallPending(Context context, String groupId, String callId) {
        CallPrefs.getPrefs(context).edit().putString(CallPrefs.declinedKey(groupId), callId).apply();
    }

    // Left or dropped: the call no longer counts as joined here, and it does not ring again.
    public static void clearJoinedCall(Context context, String groupId, String callId) {
        if (CallPrefs.wasJoinedBy(context, groupId, callId)) {
            CallPrefs.getPrefs(context).edit().remove(CallPrefs.joinedKey(groupId)).apply();
        }
        saveCallPending(context, groupId, callId);
    }

    // The group's call has ended: its stored call state, its incoming notification and its ringing go.
    public static void clearCallState(Context context, String groupId) {
        CallPrefs.getPrefs(context).edit()
                .remove(CallPrefs.joinedKey(groupId))
                .remove(CallPrefs.declinedKey(groupId))
                .remove(initiatorKey(groupId))
                .remove(CallPrefs.outgoingKey(groupId))
                .remove("call_outgoing_at_" + groupId)
                .apply();
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(incomingId(groupId));
        String ringing = CallStateManager.getCallIdForGroup(groupId);
        if (!ringing.isEmpty()) CallStateManager.stopIfCallMatches(ringing);
    }

    public static boolean isInvitePending(Context context, String groupId, String callId) {
        return !CallManager.isSameCall(groupId, callId)
                && !CallPrefs.wasJoinedBy(context, groupId, callId)
                && !CallPrefs.storedValueEquals(context, CallPrefs.declinedKey(groupId), callId)
                && !CallPrefs.storedValueEquals(context, initiatorKey(groupId), callId);
    }

    public static boolean shouldShowIncomingCall(Context context, String groupId, String callId) {
        return isInvitePending(context, groupId, callId) && !CallPrefs.isOutgoingCallActive(context, groupId);
    }

    // Applies this user's own entry in the call's participant list: once it is anything but
    // invited, the invite is no longer pending and the ringing for it stops.
    public static void handleParticipantUpdate(Context context, String groupId, String callId, String selfUserId, JSONArray participants) {
        if (participants == null || selfUserId == null || selfUserId.isEmpty()) return;
        for (int i = 0; i < participants.length(); i++) {
            JSONObject participant = participants.optJSONObject(i);
            if (participant == null || !selfUserId.equals(participant.optString("user_id"))) continue;
            String status = participant.optString("status", "");
            if (!status.isEmpty() && !"invited".equals(status) && !"ringing".equals(status)
                    && !CallManager.isSameCall(groupId, callId)) {
                saveCallPending(context, groupId, callId);
                cancelCallNotification(context, callId);
            }
            return;
        }
    }

    public static void showIncomingCall(Context context, String groupId, String callId, String title) {
        createChannels(context);
        Intent open = new Intent(context, CallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("group_id", groupId)
                .putExtra("call_id", callId)
                .putExtra("group_name", title);
        PendingIntent screen = PendingIntent.getActivity(context, incomingId(groupId), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Bundle extras = new Bundle();
        extras.putString("call_id", callId);
        Notification notification = new Notification.Builder(context, CHANNEL_CALLS)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(title)
                .setContentText("Входящий звонок")
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(screen)
                .setFullScreenIntent(screen, true)
                .setOngoing(true)
                .addExtras(extras)
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(incomingId(groupId), notification);
        CallStateManager.startCall(new ContextWrapper(context), groupId, callId);
    }

    // Cancels the incoming notification of this call and stops its ringing.
    public static void cancelCallNotification(Context context, String callId) {
        CallStateManager.stopIfCallMatches(callId);
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null || callId == null || callId.isEmpty()) return;
        for (StatusBarNotification shown : nm.getActiveNotifications()) {
            if (callId.equals(shown.getNotification().extras.getString("call_id"))) nm.cancel(shown.getTag(), shown.getId());
        }
    }

    // The server no longer invites this device: the ringing ends and an open incoming screen closes.
    public static void cancelIncomingCall(Context context, String groupId, String callId) {
        cancelCallNotification(context, callId);
        if (CallManager.isSameCall(groupId, callId)) return;
        Intent finished = new Intent("ru.brateria.INCOMING_FINISHED");
        finished.setPackage(context.getPackageName());
        finished.putExtra("group_id", groupId);
        finished.putExtra("call_id", callId);
        context.sendBroadcast(finished);
    }

    // The user started this call on another device: it is recorded as theirs and does not ring.
    public static void dismissOwnCall(Context context, String groupId, String callId) {
        saveCallInitiator(context, groupId, callId);
        cancelCallNotification(context, callId);
    }

    public static void sendCallEndedBroadcast(Context context, String groupId, String callId) {
        Intent ended = new Intent("ru.brateria.CALL_ENDED");
        ended.setPackage(context.getPackageName());
        ended.putExtra("group_id", groupId);
        ended.putExtra("call_id", callId);
        context.sendBroadcast(ended);
    }

    public static void sendCameraToggle(Context context, Boolean on) {
        if (!CallManager.isInCall()) return;
        context.startService(new Intent(context, CallService.class).setAction(ACTION_CAMERA)
                .putExtra("camera", Boolean.TRUE.equals(on)));
    }

    public static void stopCallService(Context context) {
        context.stopService(new Intent(context, CallService.class));
    }
}
