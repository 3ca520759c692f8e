/*
 * Reads call data from server JSON that may hold the call nested under "call" or at the top level,
 * returning null or empty-string fallbacks instead of throwing.
 */
package ru.brateria;

import org.json.JSONObject;

public final class CallPayloadParser {
    private CallPayloadParser() {
    }

    public static boolean isBlankValue(String v) {
        // The literal text "null", after trimming, also counts as blank.
        return v == null || v.trim().isEmpty() || "null".equals(v.trim());
    }

    public static JSONObject getCallObject(JSONObject source) {
        if (source == null) return null;
        JSONObject nested = source.optJSONObject("call");
        if (nested != null) return nested;
        // The top-level object counts as a call only when it has a non-empty id and a status key.
        return source.optString("id", "").isEmpty() || !source.has("status")
                ? null : source;
    }

    public static boolean isCallEnded(JSONObject source, String fallbackCallId) {
        JSONObject call = getCallObject(source);
        if (call == null || "ended".equals(call.optString("status"))) return true;
        // A mismatched id also counts as ended: call id "a" with fallback "b" returns true, while
        // an empty fallback skips this check.
        return fallbackCallId != null && !fallbackCallId.isEmpty()
                && !fallbackCallId.equals(call.optString("id", ""));
    }

    public static org.json.JSONArray getParticipants(JSONObject source) {
        if (source == null) return null;
        org.json.JSONArray direct = source.optJSONArray("participants");
        if (direct != null) return direct;
        JSONObject call = source.optJSONObject("call");
        return call == null ? null : call.optJSONArray("participants");
    }

    public static String optCallString(JSONObject source, String key) {
        if (source == null) return "";
        String direct = source.optString(key, "");
        if (!direct.isEmpty()) return direct;
        JSONObject call = source.optJSONObject("call");
        return call == null ? "" : call.optString(key, "");
    }
}
