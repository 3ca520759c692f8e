package ru.brateria;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Message JSON helpers: unwrapping a message from a response or socket event, the read state of a
 * message from its receipts, and the short text of a reply preview.
 */
public final class InviteUtils {
    /**
     * Checked in this order; the first envelope that yields a message wins, searching depth-first.
     */
    private static final String[] ENVELOPES = new String[] { "message", "payload", "data" };

    private InviteUtils() {
    }

    /**
     * A message has a non-empty id and a group_seq.
     */
    public static boolean isMessage(JSONObject object) {
        return object != null && !object.optString("id", "").isEmpty() && object.has("group_seq");
    }

    /**
     * Returns the object itself when it is a message, else the first message found in its
     * "message", "payload" or "data" envelopes, else null.
     */
    public static JSONObject extractMessage(JSONObject object) {
        if (object == null) return null;
        if (isMessage(object)) return object;
        for (String key : ENVELOPES) {
            // Recurses through nested envelopes to any depth; a missing or non-object key gives
            // null, which ends that branch.
            JSONObject inner = extractMessage(object.optJSONObject(key));
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * The message carried by a message.* socket event, with the event's group_id filled in when
     * the message lacks one; null when the event holds no message.
     */
    public static JSONObject normalize(JSONObject event) {
        JSONObject message = extractMessage(event);
        // A message that already has a group_id is returned as is; otherwise it is changed in
        // place.
        if (message == null || !message.optString("group_id", "").isEmpty()) return message;
        String groupId = event.optString("group_id", "");
        JSONObject payload = event.optJSONObject("payload");
        // The event's group_id wins over the payload's; when both are empty, the empty string is
        // passed on.
        if (groupId.isEmpty() && payload != null) groupId = payload.optString("group_id", "");
        ChatDatabase.putSafely(message, "group_id", groupId);
        return message;
    }

    /**
     * "read_by_all" when every other member has a receipt at or past groupSeq, "read" when at
     * least one has, else "delivered". The other members are readerIds without the author, or,
     * when readerIds is null, memberCount - 1.
     */
    public static String computeReadState(String userId, JSONArray receipts, int memberCount, long groupSeq, JSONArray readerIds) {
        // memberCount of 0 or 1 leaves no other members.
        int others = Math.max(0, memberCount - 1);
        if (readerIds != null) {
            others = 0;
            for (int i = 0; i < readerIds.length(); i++) {
                if (!readerIds.optString(i).equals(userId)) others++;
            }
        }
        Set<String> readers = new HashSet<>();
        for (int i = 0; receipts != null && i < receipts.length(); i++) {
            JSONObject receipt = receipts.optJSONObject(i);
            // A receipt without group_seq counts as 0, so it only counts when groupSeq is 0 or
            // less.
            if (receipt == null || receipt.optLong("group_seq", 0) < groupSeq) continue;
            String reader = receipt.optString("user_id", "");
            if (reader.isEmpty() || reader.equals(userId) || (readerIds != null && !contains(readerIds, reader))) continue;
            readers.add(reader);
        }
        // Example: 3 members and no readerIds give 2 others, so one reader is "read" and two are
        // "read_by_all". The non-empty check keeps a message with no other members from being read
        // by all.
        if (!readers.isEmpty() && readers.size() >= others) return "read_by_all";
        return readers.isEmpty() ? "delivered" : "read";
    }

    /**
     * The text as one line, cut to 90 characters with an ellipsis.
     */
    public static String makeSnippet(String text) {
        // Runs of whitespace, newlines included, collapse to one space.
        String line = text == null ? "" : text.replaceAll("\\s+", " ").trim();
        // 89 characters plus the ellipsis keep the result at 90; a 91-character line becomes the
        // first 89 and "…".
        return line.length() > 90 ? line.substring(0, 89) + "…" : line;
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) {
            if (value.equals(values.optString(i))) return true;
        }
        return false;
    }
}
