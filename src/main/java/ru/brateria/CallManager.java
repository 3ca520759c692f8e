/*
 * Keeps one call at a time in static fields, from joinCall through endCall, dropCall or leaveCall,
 * and each of these ends in resetCallState. Each session gets a generation number. The engine
 * listener, heartbeat tasks and heartbeat results carry that number and do nothing once
 * resetCallState has bumped it. startHeartbeat runs sendHeartbeat on a new thread, which hands its
 * verdict to onHeartbeatResult on the main thread; that method then ends the call, drops it or
 * schedules the next task. UI updates reach the attached CallActivity through runOnUiThread tasks.
 * Audio focus and routing are set on join and released on a full reset.
 */
package ru.brateria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.livekit.android.renderer.TextureViewRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Holds the state of the active call: the media engine, the heartbeat, the audio route and the participant lists.
public final class CallManager {

    /**
     * Starting value of watchGeneration; the first joinCall resets before tagging anything, so its
     * tasks carry generation 1.
     */
    public static final int INITIAL_GENERATION = 0;

    /**
     * Every use casts it to CallActivity; null when no screen is attached and after each reset.
     */
    private static CallListener listener;

    /**
     * Engine of the current call, set by joinCall and cleared by resetCallState; most methods copy
     * it to a local before use because another thread may clear it.
     */
    private static LiveKitRoomManager engine;

    // Incremented on every reset so that stale callbacks of an old call are ignored.
    private static int watchGeneration = INITIAL_GENERATION;

    /**
     * Main-thread handler for heartbeat scheduling and result delivery.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Empty means no call; joinCall stores null ids as empty, so the equals checks never see null.
     */
    private static String groupId = "";

    private static String callId = "";

    public static boolean isInCall() {
        return engine != null && !groupId.isEmpty();
    }

    public static boolean isSameCall(String groupId, String callId) {
        return engine != null && CallManager.groupId.equals(groupId) && CallManager.callId.equals(callId);
    }

    public static String getGroupId() {
        return groupId;
    }

    /**
     * Route name, one of earpiece, speaker or bluetooth; joinCall sets it back to earpiece, and
     * resetCallState leaves it as is.
     */
    private static String route = "earpiece";

    /**
     * Ids of remote speakers; locking on this set also guards speakerNames.
     */
    private static final Set<String> speakers = new HashSet<>();

    /**
     * User ids that have a camera; guarded by locking on this set.
     */
    private static final Set<String> cameras = new HashSet<>();

    private static final Set<String> speakerNames = new HashSet<>();

    /**
     * Last engine state; empty means there is nothing to replay when a listener attaches.
     */
    private static String state = "";

    /**
     * Epoch millis of the first connected state; 0 before that and after every reset.
     */
    private static long connectedAt;

    private static JSONArray participants = new JSONArray();

    /**
     * Set by dropCall and cleared by consumeSelfDropped, so each drop is reported once.
     */
    private static boolean selfDropped;

    /**
     * True while CallModeMonitor is held; it keeps acquire and release paired once per session.
     */
    private static boolean sessionWatching;

    /**
     * Typed as Object; it holds the AudioFocusRequest from joinCall until resetCallState abandons
     * it.
     */
    private static Object focusRequest;

    private static AudioManager audioManager;

    private CallManager() {
    }

    public static int getWatchGeneration() {
        return watchGeneration;
    }

    /**
     * Clears the listener only if it is this activity, so a screen that closes late cannot detach
     * a newer one.
     */
    public static void detachListener(CallActivity activity) {
        if (listener == activity) listener = null;
    }

    // Sends the heartbeat with the current link quality to the server and applies the answer on the main thread.
    // Any failure is reported as a missed heartbeat.
    public static void sendHeartbeat(Context context, String groupId, String callId, int generation) {
        try {
            // Without an engine the report says connected, with zero loss, round trip and jitter.
            LiveKitRoomManager current = engine;
            LinkState linkState = current == null ? null : current.getLinkState();
            JSONObject payload = new JSONObject();
            payload.put("connection_status", linkState == null ? "connected" : linkState.getStatus());
            payload.put("packet_loss", linkState == null ? 0.0 : linkState.getPacketLoss());
            payload.put("round_trip_time_ms", linkState == null ? 0 : linkState.getRttMs());
            payload.put("jitter_ms", linkState == null ? 0 : linkState.getJitterMs());
            // Synchronous request, which is why startHeartbeat runs this method on its own thread.
            String response = new BrateRiaClient(context).executeRequest("POST",
                    "/api/v1/groups/" + groupId + "/calls/" + callId + "/heartbeat",
                    payload.toString(), false, false);
            JSONObject json = BrateRiaClient.parseJsonObject(response);
            // A blank body is a valid answer meaning the call is gone. Any other body that does
            // not parse as an object throws and counts as a missed heartbeat.
            if (json == null && !CallPayloadParser.isBlankValue(response)) {
                throw new IllegalStateException("bad_call_payload");
            }
            JSONObject call = CallPayloadParser.getCallObject(json);
            JSONArray remote = CallPayloadParser.getParticipants(json);
            // A missing call object alone does not drop the call; only a blank body or the status
            // ended does.
            boolean dropped = CallPayloadParser.isBlankValue(response)
                    || (call != null) && "ended".equals(call.optString("status"));
            String myId = context.getSharedPreferences("brateria", Context.MODE_PRIVATE)
                    .getString("user_id", "");
            boolean expelled = false;
            // Finds this user's own entry by the stored user_id. Only the first match counts, and
            // expelled is true only if its status is left. With no stored id the check is skipped.
            if (!myId.isEmpty() && remote != null) {
                for (int idx = 0; idx < remote.length(); idx++) {
                    JSONObject participant = remote.optJSONObject(idx);
                    if (participant != null && myId.equals(participant.optString("user_id"))) {
                        expelled = "left".equals(participant.optString("status"));
                        break;
                    }
                }
            }
            // Final copies for the lambda, since expelled is reassigned in the loop.
            boolean finalDropped = dropped;
            boolean finalExpelled = expelled;
            MAIN.post(() -> onHeartbeatResult(generation, finalDropped, context, finalExpelled, remote));
        } catch (Exception exception) {
            MAIN.post(new GenerationTask(generation, 1, context));
        }
    }

    /**
     * Looks the service up once and caches it in the static field.
     */
    public static AudioManager getAudioManager(Context context) {
        if (audioManager == null)
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager;
    }

    public static boolean hasEngine() {
        return engine != null;
    }

    // The call is dropped once heartbeats keep failing for 10 seconds.
    public static void scheduleHeartbeatCheck(Context context, int generation) {
        // A stale generation or a missing engine ends the check chain.
        if (generation != watchGeneration || engine == null) return;
        long now = System.currentTimeMillis();
        // 0 means no failure run yet; the first failed check records its start time.
        if (heartbeatFailedSince == 0) heartbeatFailedSince = now;
        // Example: the first failure is recorded at 1,000 ms. A check at 8,000 ms schedules
        // another in 3 s, and one at 11,000 ms sees 10,000 ms elapsed and drops the call.
        if (now - heartbeatFailedSince >= 10_000) {
            dropCall(context);
        } else {
            MAIN.postDelayed(new GenerationTask(generation, 0, context), 3_000);
        }
    }

    public static void startHeartbeat(Context context, int generation) {
        if (generation != watchGeneration || engine == null) return;
        // Ids are copied before the thread starts, so the request targets this call even if a
        // reset blanks the fields.
        String groupId = CallManager.groupId;
        String callId = CallManager.callId;
        new Thread(() -> sendHeartbeat(context, groupId, callId, generation)).start();
    }

    /**
     * restartEngine and resumeEngine both only reapply the engine's tracks; each is a no-op
     * without an engine.
     */
    public static void restartEngine() {
        LiveKitRoomManager current = engine;
        if (current != null) current.reapplyTracks();
    }

    public static void resumeEngine() {
        LiveKitRoomManager current = engine;
        if (current != null) current.reapplyTracks();
    }

    /**
     * Reports connected when there is no engine, matching the heartbeat's default.
     */
    public static String getConnectionState() {
        LiveKitRoomManager current = engine;
        if (current == null) return "connected";
        return current.getLinkState().getStatus();
    }

    public static void onHeartbeatResult(int generation, boolean dropped, Context context, boolean expelled, JSONArray remote) {
        // Results from an older call are ignored, and any answer clears the failure timer.
        if (generation != watchGeneration) return;
        heartbeatFailedSince = 0;
        // An ended call wins over expulsion, and expulsion wins over an update. endCall broadcasts
        // CALL_ENDED, while dropCall instead marks selfDropped.
        if (dropped) {
            endCall(context);
        } else if (expelled) {
            dropCall(context);
        } else {
            // A null list keeps the previous participants.
            if (remote != null) setParticipants(remote);
            MAIN.postDelayed(new GenerationTask(generation, 0, context), 3_000);
        }
    }

    private static long heartbeatFailedSince;

    /**
     * Read-and-clear: returns true once after a dropCall, then false.
     */
    public static boolean consumeSelfDropped() {
        boolean value = selfDropped;
        selfDropped = false;
        return value;
    }

    public static void joinCall(CallActivity user1CallActivity, String groupId, String callId, String host, String token, CallActivity listener) {
        Context context = user1CallActivity.getApplicationContext();
        // Rejoining the call already held only rebinds the screen and replays state; the engine is
        // untouched.
        if (isSameCall(groupId, callId)) {
            attachListener(listener);
            return;
        }
        // Tears down any previous call without releasing audio, since focus and route are set
        // again below. It also bumps the generation.
        resetCallState(context, false);
        CallManager.groupId = groupId == null ? "" : groupId;
        CallManager.callId = callId == null ? "" : callId;
        CallManager.listener = listener;
        state = "connecting";
        connectedAt = 0;
        participants = new JSONArray();
        route = "earpiece";
        audioManager = getAudioManager(context);
        if (audioManager != null) {
            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .build();
            // The request object is kept so resetCallState can abandon the same request.
            focusRequest = request;
            audioManager.requestAudioFocus(request);
        }
        // engine is still null here, so setPreferredRoute is skipped for this first route.
        applyAudioRoute(context, route);
        // Captured after the reset, so the engine listener and the first task carry this call's
        // generation; callbacks of earlier engines compare unequal.
        int generation = watchGeneration;
        engine = new LiveKitRoomManager(context);
        engine.connect(host, token, new CallStateListener(context, generation));
        // A zero delay still queues the task for a later pass of the main looper.
        MAIN.postDelayed(new GenerationTask(generation, 0, context), 0);
        if (!sessionWatching) {
            sessionWatching = true;
            CallModeMonitor.acquire(context);
        }
        CallListener current = CallManager.listener;
        if (current != null) {
            CallActivity callActivity = (CallActivity) current;
            // Pushes the connecting state to the screen with the same kind 2 task used for every
            // state update.
            callActivity.runOnUiThread(new CallActivityStringTask(callActivity, state, 2));
        }
    }

    // Leaves the active call on the server and ends it locally.
    public static void leaveCall(Context context) {
        Context applicationContext = context.getApplicationContext();
        String leftGroup = groupId;
        String leftCall = callId;
        // Does nothing without both ids. Otherwise it clears the joined marker, runs
        // IncomingFinishTask on a new thread, and ends the call locally without waiting for that
        // task.
        if (!leftGroup.isEmpty() && !leftCall.isEmpty()) {
            CallService.clearJoinedCall(applicationContext, leftGroup, leftCall);
            new Thread(new IncomingFinishTask(applicationContext, leftGroup, leftCall, 0)).start();
            endCall(applicationContext);
        }
    }

    public static void dropCall(Context context) {
        // No-op when no call is held, so repeated drops do not set selfDropped again.
        if (engine == null && groupId.isEmpty()) return;
        selfDropped = true;
        Context app = context.getApplicationContext();
        // Ids are saved before the reset blanks them.
        String droppedGroup = groupId;
        String droppedCall = callId;
        resetCallState(app, true);
        CallService.clearJoinedCall(app, droppedGroup, droppedCall);
        CallService.stopCallService(app);
    }

    public static void endCall(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Ids are saved before the reset blanks them. Unlike dropCall there is no empty check
        // here.
        String finishedGroup = groupId;
        String finishedCall = callId;
        resetCallState(applicationContext, true);
        CallService.clearCallState(applicationContext, finishedGroup);
        CallService.stopCallService(applicationContext);
        if (!finishedCall.isEmpty()) {
            // Sent only when a call id existed; setPackage limits delivery to this app.
            Intent base = new Intent("ru.brateria.CALL_ENDED");
            base.setPackage(applicationContext.getPackageName());
            base.putExtra("group_id", finishedGroup);
            base.putExtra("call_id", finishedCall);
            applicationContext.sendBroadcast(base);
        }
    }

    public static void resetCallState(Context context, boolean releaseAudioRoute) {
        if (sessionWatching) {
            sessionWatching = false;
            CallModeMonitor.release();
        }
        // Bumping the generation makes the generation checks in pending tasks and engine callbacks
        // fail for the old call.
        watchGeneration++;
        CallListener old = listener;
        // The listener is detached before the old screen is told disconnected, so later updates
        // cannot reach it.
        listener = null;
        LiveKitRoomManager oldEngine = engine;
        engine = null;
        groupId = "";
        callId = "";
        state = "";
        connectedAt = 0;
        participants = new JSONArray();
        synchronized (speakers) {
            speakers.clear();
            speakerNames.clear();
        }
        heartbeatFailedSince = 0;
        // The engine is released after the field is cleared, so later calls through the field find
        // no engine.
        if (oldEngine != null) oldEngine.release();
        if (releaseAudioRoute) {
            AudioManager am = getAudioManager(context);
            if (am != null) {
                // Best effort: an exception skips the rest of this block but is swallowed, and
                // focus is still abandoned below.
                try {
                    am.stopBluetoothSco();
                    am.setBluetoothScoOn(false);
                    am.setSpeakerphoneOn(false);
                    am.setMode(AudioManager.MODE_NORMAL);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice();
                } catch (Exception e) {
                }
                // Abandons the stored request if there is one, otherwise falls back to the
                // listener-based call with null.
                if (focusRequest instanceof AudioFocusRequest) am.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
                else am.abandonAudioFocus(null);
                focusRequest = null;
            }
        }
        if (old != null) ((CallActivity) old).runOnUiThread(new CallActivityStringTask((CallActivity) old, "disconnected", 2));
    }

    public static void attachListener(CallActivity nextListener) {
        listener = nextListener;
        // Replays the stored state when there is one, then the participant list and a kind 3
        // refresh, each on the UI thread.
        if (!state.isEmpty()) {
            String current = state;
            nextListener.runOnUiThread(new CallActivityStringTask(nextListener, current, 2));
        }
        JSONArray array = getParticipants();
        nextListener.runOnUiThread(new ParticipantsOrAvatarTask(nextListener, 14, array));
        nextListener.runOnUiThread(new CallActivityTask(nextListener, 3));
    }

    public static JSONArray getParticipants() {
        JSONArray current = participants;
        // Never returns null.
        return current == null ? new JSONArray() : current;
    }

    public static void setParticipants(JSONArray value) {
        // Null input is ignored; the array is stored as given and sent to the screen.
        if (value == null) return;
        participants = value;
        CallListener current = listener;
        if (current != null) {
            Activity activity = (CallActivity) current;
            activity.runOnUiThread(new ParticipantsOrAvatarTask(activity, 14, value));
        }
    }

    public static long getConnectedAt() {
        return connectedAt;
    }

    public static long getConnectedTime() {
        return connectedAt;
    }

    public static void setConnectedAt(long value) {
        connectedAt = value;
    }

    public static void setSpeakers(ArrayList<String> ids, ArrayList<String> names) {
        // Both sets are replaced under one lock, so isSpeaker never mixes ids from one update with
        // names from another. ids and names must be non-null for addAll.
        synchronized (speakers) {
            speakers.clear();
            speakerNames.clear();
            speakers.addAll(ids);
            speakerNames.addAll(names);
        }
        if (listener != null) ((CallActivity) listener).runOnUiThread(new CallActivityTask((CallActivity) listener, 1));
    }

    public static void setCameras(ArrayList<String> ids) {
        synchronized (cameras) {
            cameras.clear();
            cameras.addAll(ids);
        }
        if (listener != null) ((CallActivity) listener).runOnUiThread(new CallActivityTask((CallActivity) listener, 3));
    }

    public static boolean isSpeaker(String participantId, String userName) {
        synchronized (speakers) {
            // Checks the id first, then a non-empty name: an unknown id whose name x is in
            // speakerNames still gives true.
            if (participantId != null && speakers.contains(participantId)) return true;
            return userName != null && !userName.isEmpty() && speakerNames.contains(userName);
        }
    }

    public static boolean isMicrophoneEnabled() {
        LiveKitRoomManager current = engine;
        return current != null && !current.isMicrophoneMuted();
    }

    public static void setMicrophoneEnabled(boolean enabled) {
        LiveKitRoomManager current = engine;
        if (current != null) current.setMicrophoneEnabled(enabled);
    }

    public static boolean isCameraEnabled() {
        LiveKitRoomManager current = engine;
        return current != null && current.isCameraRequested();
    }

    public static void setCameraEnabled(boolean enabled) {
        LiveKitRoomManager current = engine;
        if (current != null) current.setCameraEnabled(enabled);
    }

    public static String route() {
        return route;
    }

    public static String getRoute() {
        return route;
    }

    public static void setRoute(CallActivity activity, String newRoute) {
        // Stores the route first, then applies it through the application context.
        route = newRoute;
        applyAudioRoute(activity.getApplicationContext(), route);
    }

    // Moves the audio output to the route: earpiece, speaker or bluetooth.
    public static void applyAudioRoute(Context context, String desiredRoute) {
        AudioManager audioManager = getAudioManager(context);
        if (audioManager == null) return;
        // Communication mode is set before routing on every version.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Any other route name falls back to the earpiece type.
            int wantType = "speaker".equals(desiredRoute) ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    : ("bluetooth".equals(desiredRoute) ? AudioDeviceInfo.TYPE_BLUETOOTH_SCO : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
            AudioDeviceInfo chosen = null;
            // Example: for route speaker with outputs earpiece then speaker, the earpiece is kept
            // as fallback, then the speaker matches and ends the loop. For route bluetooth with no
            // bluetooth output, the loop ends on the earpiece, or on nothing if there is no
            // earpiece, and then no device is set.
            for (AudioDeviceInfo output : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                // Besides SCO, the bluetooth route also accepts BLE outputs; the first match wins.
                // A2DP is a media-only output and cannot be a communication device.
                boolean bluetoothMatch = "bluetooth".equals(desiredRoute)
                        && (output.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || output.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET || output.getType() == AudioDeviceInfo.TYPE_BLE_SPEAKER);
                if (bluetoothMatch || output.getType() == wantType) {
                    chosen = output;
                    break;
                }
                // The earpiece is the fallback when the wanted device is missing.
                if (output.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) chosen = output;
            }
            if (chosen != null) audioManager.setCommunicationDevice(chosen);
            // The speakerphone flag is set to match as well as the communication device.
            audioManager.setSpeakerphoneOn("speaker".equals(desiredRoute));
        } else {
            // Before Android 12, routing uses the speakerphone flag and starts or stops SCO.
            audioManager.setSpeakerphoneOn("speaker".equals(desiredRoute));
            if ("bluetooth".equals(desiredRoute)) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            } else {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        }
        LiveKitRoomManager current = engine;
        // The engine, when present, is told the route too.
        if (current != null) current.setPreferredRoute(desiredRoute);
    }

    public static boolean hasBluetoothDevice(CallActivity activity) {
        AudioManager manager = getAudioManager(activity.getApplicationContext());
        if (manager == null) return false;
        // Counts A2DP outputs too, unlike applyAudioRoute. On Android 12 and later it returns
        // false without the BLUETOOTH_CONNECT permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && activity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        for (AudioDeviceInfo info : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = info.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER) {
                return true;
            }
        }
        return false;
    }

    public static String getState() {
        return state;
    }

    public static String getStatus() {
        return state;
    }

    public static void setState(String value) {
        state = value;
    }

    public static Handler getMainHandler() {
        return MAIN;
    }

    public static CallListener getListener() {
        return listener;
    }

    public static void switchCamera() {
        LiveKitRoomManager current = engine;
        if (current != null) current.switchCamera();
    }

    public static String getCameraList() {
        synchronized (cameras) {
            // Sorted and comma-joined: cameras b and a give a,b, and an empty set gives an empty
            // string.
            ArrayList<String> sorted = new ArrayList<>(cameras);
            Collections.sort(sorted);
            return String.join(",", sorted);
        }
    }

    public static TextureViewRenderer getCameraRenderer(CallActivity context, String userId) {
        // Null without an engine or when the user has no camera; the lock covers only the lookup,
        // not creating the renderer.
        if (engine == null) return null;
        boolean hasCamera;
        synchronized (cameras) {
            hasCamera = userId != null && cameras.contains(userId);
        }
        if (hasCamera) return engine.createRenderer(context, userId);
        return null;
    }

}
