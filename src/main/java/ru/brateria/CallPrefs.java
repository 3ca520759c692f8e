/*
 * Static helpers over the brateria preferences file: they build per-group keys, such as
 * call_joined_ plus the group id, and compare them with stored values.
 */
package ru.brateria;

import android.content.Context;
import android.content.SharedPreferences;

public final class CallPrefs {

	private CallPrefs() {
	}

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("brateria", Context.MODE_PRIVATE);
	}

	public static boolean isBlank(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean storedValueEquals(Context value, String key, String name) {
		// A null name never matches; a missing key reads as empty.
		return name != null && name.equals(getPrefs(value).getString(key, ""));
	}

	public static String joinedKey(String groupId) {
		return "call_joined_" + groupId;
	}

	public static String declinedKey(String groupId) {
		return "call_declined_" + groupId;
	}

	// An outgoing call counts as pending for 20 seconds after it was started.
	private static final long OUTGOING_PENDING_TTL_MS = 20_000L;

	public static String outgoingKey(String groupId) {
		return "call_outgoing_" + groupId;
	}

	public static boolean isOutgoingCallActive(Context context, String groupId) {
		// False for a blank group. A set boolean flag is removed, but the result rests only on the
		// start time: started 5,000 ms ago gives true, 20,000 ms or more gives false, and a
		// missing time reads as 0 and gives false.
		if (isBlank(groupId)) return false;
		if (getPrefs(context).getBoolean(outgoingKey(groupId), false)) getPrefs(context).edit().remove(outgoingKey(groupId)).apply();
			long startedAt = getPrefs(context).getLong("call_outgoing_at_" + groupId, 0);
			return startedAt > 0 && System.currentTimeMillis() - startedAt < OUTGOING_PENDING_TTL_MS;
	}

	public static boolean wasJoinedBy(Context value, String key, String userId) {
		return storedValueEquals(value, joinedKey(key), userId);
	}
}
