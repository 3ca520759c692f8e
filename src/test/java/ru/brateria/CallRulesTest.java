/*
 * Each test checks one rule in isolation, using Robolectric's application context and its shadows
 * instead of a live call. Payload parsing and speaker timing are fed hand-built JSON and explicit
 * millisecond timestamps. The call markers are written straight into CallPrefs' preferences. The
 * link check builds RTCStatsReport objects with report() and passes them to LiveKitRoomManager's
 * private onSubscriberStats through reflection. The audio test fills the shadow AudioManager's
 * device lists before asking CallManager for the Bluetooth route.
 */
package ru.brateria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import livekit.org.webrtc.RTCStats;
import livekit.org.webrtc.RTCStatsReport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

// The rules the call jobs rest on: reading call payloads, the stored call markers, speaker
// selection and the link status sent with each heartbeat.
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {

    @Test
    public void payloadParserFindsTheCallNestedOrAtTopLevel() throws Exception {
        // Here the call sits under "call", and livekit_url is an empty string at top level.
        JSONObject nested = new JSONObject("{\"call\":{\"id\":\"c1\",\"status\":\"active\",\"participants\":[{\"user_id\":\"u\"}]},"
                + "\"livekit_url\":\"\"}");
        assertEquals("c1", CallPayloadParser.getCallObject(nested).getString("id"));
        assertEquals(1, CallPayloadParser.getParticipants(nested).length());
        // The call has id c1 and status active, so it is not ended for c1.
        assertFalse(CallPayloadParser.isCallEnded(nested, "c1"));
        // Another call, an ended call or no call at all all count as ended for "c1".
        assertTrue(CallPayloadParser.isCallEnded(nested, "c2"));
        assertTrue(CallPayloadParser.isCallEnded(new JSONObject("{\"id\":\"c1\",\"status\":\"ended\"}"), "c1"));
        // A call with the right id but no status at all is treated as ended as well.
        assertTrue(CallPayloadParser.isCallEnded(new JSONObject("{\"id\":\"c1\"}"), "c1"));
        // Top-level participants win over the nested ones; an empty top-level string falls back.
        JSONObject top = new JSONObject("{\"participants\":[],\"livekit_url\":\"\",\"call\":{\"livekit_url\":\"wss://m\",\"participants\":[1]}}");
        // The result is 0 participants: the empty top-level array wins over the nested one-element
        // list.
        assertEquals(0, CallPayloadParser.getParticipants(top).length());
        assertEquals("wss://m", CallPayloadParser.optCallString(top, "livekit_url"));
        // Blank covers surrounding spaces and the literal text null; the text of an empty JSON
        // object is not blank.
        assertTrue(CallPayloadParser.isBlankValue(" null "));
        assertFalse(CallPayloadParser.isBlankValue("{}"));
    }

    @Test
    public void outgoingCallCountsForTwentySecondsAndJoinedMatchesTheCallId() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = CallPrefs.getPrefs(context);
        // Both the old boolean marker and the timestamp are written; 19 s ago is inside the 20 s
        // window, so the call counts as active.
        prefs.edit().putBoolean("call_outgoing_g", true).putLong("call_outgoing_at_g", System.currentTimeMillis() - 19_000).commit();
        assertTrue(CallPrefs.isOutgoingCallActive(context, "g"));
        // The old boolean marker is dropped on the way.
        assertFalse(prefs.contains("call_outgoing_g"));
        // At 21 s ago the timestamp falls outside the window, and the boolean marker is already
        // gone, so the call no longer counts.
        prefs.edit().putLong("call_outgoing_at_g", System.currentTimeMillis() - 21_000).commit();
        assertFalse(CallPrefs.isOutgoingCallActive(context, "g"));
        assertFalse(CallPrefs.isOutgoingCallActive(context, ""));
        // joinedKey gives the preference key that holds the id of the call joined in group g.
        prefs.edit().putString(CallPrefs.joinedKey("g"), "c1").commit();
        assertTrue(CallPrefs.wasJoinedBy(context, "g", "c1"));
        assertFalse(CallPrefs.wasJoinedBy(context, "g", "c2"));
        // A missing key matches nothing, not even a null expected value.
        assertFalse(CallPrefs.storedValueEquals(context, "missing", null));
    }

    @Test
    public void aSpeakerIsShownAfterHoldingItsLevelFor800Ms() {
        // Times are passed in as milliseconds, so the test controls the clock; a level must be
        // held from its first sighting for 800 ms.
        SpeakerTracker tracker = new SpeakerTracker();
        SpeakerEntry remote = new SpeakerEntry("r", "Ира", false, true, 0.3f);
        SpeakerEntry quiet = new SpeakerEntry("q", "", false, true, 0.1f);
        SpeakerEntry mutedLocal = new SpeakerEntry("l", "", true, false, 0.9f);
        SpeakerEntry local = new SpeakerEntry("l", "", true, true, 0.3f);
        ArrayList<SpeakerEntry> all = new ArrayList<>(Arrays.asList(remote, quiet, mutedLocal));
        assertTrue(tracker.selectSpeakers(1_000, all).isEmpty());
        assertTrue(tracker.selectSpeakers(1_799, all).isEmpty());
        // The remote entry, first seen at 1000, has been held 799 ms at 1799 and 800 ms at 1800,
        // so it appears only then. quiet at 0.1 stays out, and so does mutedLocal, despite its
        // 0.9.
        assertEquals(Arrays.asList(remote), tracker.selectSpeakers(1_800, all));
        // The local level threshold is higher than the remote one.
        tracker.selectSpeakers(2_000, new ArrayList<>(Arrays.asList(local)));
        // local at level 0.3 has been seen since 2000, 1000 ms by now, yet it is not chosen, while
        // 0.3 was enough for the remote entry.
        assertTrue(tracker.selectSpeakers(3_000, new ArrayList<>(Arrays.asList(local))).isEmpty());
        // A participant that drops out starts over.
        assertTrue(tracker.selectSpeakers(3_100, all).isEmpty());
    }

    @Test
    public void linkStateComesFromAudioInboundStatsAndTheNominatedPair() throws Exception {
        // onSubscriberStats is private, so the test reaches it through reflection and reads the
        // result back through getLinkState.
        LiveKitRoomManager manager = new LiveKitRoomManager(RuntimeEnvironment.getApplication());
        Method onStats = LiveKitRoomManager.class.getDeclaredMethod("onSubscriberStats", RTCStatsReport.class);
        onStats.setAccessible(true);
        onStats.invoke(manager, report(3, 97, 0.02, 0.085));
        LinkState link = manager.getLinkState();
        // Loss is lost over lost plus received, as a percentage: 3 / (3 + 97) × 100 = 3.0.
        assertEquals(3.0, link.getPacketLoss(), 1e-9);
        // The nominated pair's round trip of 0.085 s gives 85 ms; the unnominated pair's 5.0 s is
        // ignored.
        assertEquals(85, link.getRttMs());
        // The audio entry's jitter of 0.02 s becomes 20 ms; the video entry's 500 lost packets
        // play no part.
        assertEquals(20, link.getJitterMs());
        assertEquals("connected", link.getStatus());
        // 10 lost out of 100 is 10% loss, enough to mark the link unstable.
        onStats.invoke(manager, report(10, 90, 0.02, 0.085));
        assertEquals("unstable", manager.getLinkState().getStatus());
        // No loss but a 0.9 s round trip, that is 900 ms, also gives unstable.
        onStats.invoke(manager, report(0, 100, 0.02, 0.9));
        assertEquals("unstable", manager.getLinkState().getStatus());
        // While reconnecting the stats keep the status.
        manager.setLinkState(new LinkState("reconnecting", 0.0, 0, 0));
        // These stats alone would count as connected, but the reconnecting status set just before
        // is kept.
        onStats.invoke(manager, report(0, 100, 0.0, 0.01));
        assertEquals("reconnecting", manager.getLinkState().getStatus());
        // classify takes the three measures directly; changing only the middle one from 20 to 90
        // turns the result unstable.
        assertEquals("connected", LinkQuality.classify(120, 20, 1.0));
        assertEquals("unstable", LinkQuality.classify(120, 90, 0.0));
    }

    @Test
    public void bluetoothRouteTakesTheHeadsetsCallOutputNotItsMusicOutput() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = CallManager.getAudioManager(context);
        // Two Bluetooth outputs are listed, A2DP and SCO, and only the SCO one is also offered as
        // a communication device.
        AudioDeviceInfo music = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        Shadows.shadowOf(audio).setOutputDevices(Arrays.asList(music, headset));
        Shadows.shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(headset));
        CallManager.applyAudioRoute(context, "bluetooth");
        // The route must land on the SCO device, the one present among the communication devices.
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio.getCommunicationDevice().getType());
    }

    /**
     * Builds a report with one audio inbound-rtp entry carrying the given counts and jitter in
     * seconds, plus the nominated pair's round trip in seconds; the other entries exist to be
     * ignored.
     */
    private static RTCStatsReport report(long lost, long received, double jitter, double rtt) {
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        stats.put("a", new RTCStats(0, "inbound-rtp", "a", Map.of("kind", "audio", "packetsLost", lost, "packetsReceived", received, "jitter", jitter)));
        // Video and a pair that is not nominated do not count.
        stats.put("v", new RTCStats(0, "inbound-rtp", "v", Map.of("kind", "video", "packetsLost", 500L, "packetsReceived", 1L)));
        stats.put("p0", new RTCStats(0, "candidate-pair", "p0", Map.of("nominated", false, "currentRoundTripTime", 5.0)));
        stats.put("p1", new RTCStats(0, "candidate-pair", "p1", Map.of("nominated", true, "currentRoundTripTime", rtt)));
        return new RTCStatsReport(0, stats);
    }
}
