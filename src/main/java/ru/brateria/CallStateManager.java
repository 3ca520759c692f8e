/*
 * Tracks at most one incoming call in static state that is read and written on the main thread.
 * startCall resets any earlier call, records the new one, starts the ringtone, acquires
 * CallModeMonitor and schedules a RingTickTask with the new generation. Each onRingTick ends the
 * call after 30 seconds through finishIncomingCall, replays a finished ringtone, starts at most
 * one background server check, and reschedules itself. Check results come back through the main
 * handler. Stale results are dropped, and two consecutive "ended" results cancel the notification
 * and broadcast CALL_ENDED. reset stops everything and bumps generation, so leftover tasks do
 * nothing.
 */
package ru.brateria;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import ru.brateria.RingtoneHelper;

public final class CallStateManager {
    /**
     * All ticks and check results go through this handler, and reset removes every callback still
     * queued on it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Context appContext;
    private static String groupId = "";
    private static String callId = "";
    private static long startedAt;
    /**
     * Consecutive "ended" results for the current call; any keep-ringing result sets it back to 0.
     */
    private static int endedStreak;
    /**
     * Tick tasks and check results carry the value current when they were created and are ignored
     * once it differs. For example, startCall at 3 runs reset (4) and then takes 5.
     */
    private static int generation;
    /**
     * True while a check thread runs, so ticks never start a second one.
     */
    private static boolean checking;
    private static Ringtone ringtone;
    /**
     * Keeps CallModeMonitor.acquire and release paired, so reset releases only after an acquire.
     */
    private static boolean watchingPhone;

    private CallStateManager() {}

    /**
     * Does a blocking network GET, so it must run off the main thread. Any exception leaves
     * keepRinging true, so a failed request never counts toward ending the call.
     */
    public static void verifyCallOnServer(Context context, String groupId, String callId, int generation) {
        boolean keepRinging = true;
        try {
            BrateRiaClient client = new BrateRiaClient(context);
            String response = client.executeRequest("GET", "/api/v1/groups/" + groupId + "/calls", null, false, false);
            JSONObject payload = BrateRiaClient.parseJsonObject(response);
            // An empty response or a payload whose call has ended or is no longer this callId both
            // count as a "stop ringing" result for this check.
            if (CallPayloadParser.isBlankValue(response) || CallPayloadParser.isCallEnded(payload, callId)) {
                keepRinging = false;
            }
        } catch (Exception e) {
        }
        // The generation and callId the check was started for travel with the result, so a result
        // for a replaced call can be recognised.
        MAIN.post(new PendingAction(generation, callId, keepRinging));
    }

    public static void onCheckResult(int callGeneration, String callId, boolean keepRinging) {
        // Cleared before the staleness test so the next tick can start a fresh check even when
        // this result is discarded.
        checking = false;
        if (callGeneration != generation || !callId.equals(CallStateManager.callId)) {
            return;
        }
        if (keepRinging) {
            endedStreak = 0;
            return;
        }
        // two consecutive checks are needed before the call is considered ended
        endedStreak++;
        // For example, ended then ended gives 2 and acts, while ended, keep, ended gives only 1.
        if (endedStreak >= 2) {
            Context context = appContext;
            String groupId = CallStateManager.groupId;
            callId = CallStateManager.callId;
            if (context != null && callId != null && !callId.isEmpty()) {
                CallService.cancelCallNotification(context, callId);
            } else {
                reset();
            }
            if (context != null && callId != null && !callId.isEmpty()) {
                Intent intent = new Intent("ru.brateria.CALL_ENDED");
                // setPackage limits the broadcast to receivers inside this app.
                intent.setPackage(context.getPackageName());
                intent.putExtra("group_id", groupId);
                intent.putExtra("call_id", callId);
                context.sendBroadcast(intent);
            }
        }
    }

    public static String getCallIdForGroup(String groupId) {
        if (groupId != null && groupId.equals(CallStateManager.groupId)) return callId;
        return "";
    }

    public static boolean hasActiveCall() {
        return callId != null && !callId.isEmpty();
    }

    public static void onRingTick(int tickGeneration) {
        // A leftover tick from an earlier generation, or one arriving after the call was cleared,
        // ends the chain here.
        if (tickGeneration != generation || callId.isEmpty()) {
            return;
        }
        long defaultCallDurationMs = 30 * 1_000L;
        long currentTime = System.currentTimeMillis();
        // startedAt 0 means no call. With startedAt 10_000, a tick at 40_000 has 30_000 elapsed
        // and finishes the call.
        if (startedAt > 0 && currentTime - startedAt >= defaultCallDurationMs) {
            finishIncomingCall();
            return;
        }
        // Restarts a ringtone whose sound has finished, so short sounds repeat about once per
        // tick.
        if (ringtone != null && !ringtone.isPlaying()) {
            try {
                ringtone.play();
            } catch (Exception ignored) {
            }
        }
        if (!checking && appContext != null && !groupId.isEmpty() && !callId.isEmpty()) {
            checking = true;
            new Thread(new CallCheckTask(appContext, groupId, callId, tickGeneration, 1)).start();
        }
        // The chain continues only while generation and callId still match.
        MAIN.postDelayed(new RingTickTask(tickGeneration, 1), 1_000);
    }

    public static void startCall(ContextWrapper context, String groupId, String callId) {
        if (context == null || callId == null || callId.isEmpty()) {
            return;
        }
        // A repeated start for the call already ringing is ignored rather than restarting the
        // sound.
        if (callId.equals(CallStateManager.callId) && startedAt > 0) {
            return;
        }
        reset();
        appContext = context.getApplicationContext();
        CallStateManager.groupId = groupId == null ? "" : groupId;
        CallStateManager.callId = callId;
        startedAt = System.currentTimeMillis();
        endedStreak = 0;
        checking = false;
        int currentGeneration = ++generation;
        // Falls back in order from the user's ringtone to the default ringtone to the default
        // notification sound.
        Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_RINGTONE);
        if (ringtoneUri == null) {
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        if (ringtoneUri == null) {
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        try {
            if (ringtoneUri != null) {
                Ringtone newRingtone = RingtoneManager.getRingtone(appContext, ringtoneUri);
                if (newRingtone != null) {
                    int sdk = Build.VERSION.SDK_INT;
                    newRingtone.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                    // RingtoneHelper.configure is applied only on API 28 and above.
                    if (sdk >= Build.VERSION_CODES.P) {
                        RingtoneHelper.configure(newRingtone);
                    }
                    newRingtone.play();
                    ringtone = newRingtone;
                }
            }
        } catch (Exception ignored) {
            // Any setup failure leaves no ringtone, so ticks simply skip playback.
            ringtone = null;
        }
        if (!watchingPhone) {
            watchingPhone = true;
            CallModeMonitor.acquire(appContext);
        }
        MAIN.postDelayed(new RingTickTask(currentGeneration, 0), 1_000);
    }

    public static void reset() {
        if (watchingPhone) {
            watchingPhone = false;
            CallModeMonitor.release();
        }
        generation++;
        endedStreak = 0;
        checking = false;
        // Queued ticks and undelivered check results are dropped along with everything else on
        // MAIN.
        MAIN.removeCallbacksAndMessages(null);
        if (ringtone != null) {
            try {
                ringtone.stop();
            } catch (Exception ignored) {
            }
            ringtone = null;
        }
        groupId = "";
        callId = "";
        startedAt = 0;
    }

    public static void stopIfCallMatches(String callId) {
        // A null or empty id stops whatever call is active.
        if (callId == null || callId.isEmpty() || callId.equals(CallStateManager.callId)) {
            reset();
        }
    }

    public static void finishIncomingCall() {
        Context targetContext = appContext;
        String targetGroupId = groupId;
        String targetCallId = callId;
        // Without a context or call id there is nothing to notify, so the state is only reset.
        if (targetContext != null && targetCallId != null && !targetCallId.isEmpty()) {
            CallService.cancelCallNotification(targetContext, targetCallId);
        } else {
            reset();
        }
        if (targetContext != null && targetCallId != null && !targetCallId.isEmpty()) {
            // Marks the call as pending, stops the call service, tells this app's receivers, then
            // runs IncomingFinishTask on its own thread.
            CallService.saveCallPending(targetContext, targetGroupId, targetCallId);
            CallService.stopCallService(targetContext);
            Intent intent = new Intent("ru.brateria.INCOMING_FINISHED");
            intent.setPackage(targetContext.getPackageName());
            intent.putExtra("group_id", targetGroupId);
            intent.putExtra("call_id", targetCallId);
            targetContext.sendBroadcast(intent);
            new Thread(new IncomingFinishTask(targetContext, targetGroupId, targetCallId, 1)).start();
        }
    }
}
