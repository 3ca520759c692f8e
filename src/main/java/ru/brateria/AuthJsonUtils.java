/*
 * Reads token expiry and string fields from auth JSON, which may hold them at the top level or one
 * level down under "session", "tokens", "auth" or "data", and recognises conflict errors.
 * findExpiresAt and findNestedString check the top object first, then each nested key in NESTED
 * order, and return the first usable value. parseExpiresAt turns an absolute expires_at or a
 * relative expires_in into epoch milliseconds. The absolute form may be epoch seconds, epoch
 * milliseconds or ISO-8601 text, and a result of 0 means nothing usable was found.
 */
package ru.brateria;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

import org.json.JSONObject;

public final class AuthJsonUtils {
    /**
     * Order matters: the first nested object that yields a value wins, so a value under "session"
     * shadows one under "data".
     */
    private static final String[] NESTED = new String[] { "session", "tokens", "auth", "data" };

    private AuthJsonUtils() {
    }

    /**
     * A null errorText is treated as empty, so then only code 409 can match. Matching ignores
     * case, so "CLIENT_MESSAGE_ID already used" matches through the client_message_id plus
     * "already" branch.
     */
    public static boolean isConflictError(int code, String errorText) {
        final String lowerCase;
        if (errorText == null) {
            lowerCase = "";
        }
        else {
            lowerCase = errorText.toLowerCase(Locale.ROOT);
        }
        return code == 409 || lowerCase.contains("duplicate") || lowerCase.contains("already_exists") || lowerCase.contains("client_message_id_exists") || (lowerCase.contains("client_message_id") && (lowerCase.contains("exists") || lowerCase.contains("already") || lowerCase.contains("conflict")));
    }

    /**
     * Nested keys that are absent give null from optJSONObject, and parseExpiresAt returns 0 for
     * null, so those keys are simply skipped.
     */
    public static long findExpiresAt(JSONObject jsonObject, long currentTimeMillis) {
        final long expiresAt = parseExpiresAt(jsonObject, currentTimeMillis);
        if (expiresAt > 0L) {
            return expiresAt;
        }
        for (final String s : NESTED) {
            final long expiresAt2 = parseExpiresAt(jsonObject.optJSONObject(s), currentTimeMillis);
            if (expiresAt2 > 0L) {
                return expiresAt2;
            }
        }
        return 0L;
    }

    public static long parseExpiresAt(JSONObject jsonObject, long current) {
        if (jsonObject == null) {
            return 0L;
        }
        // expires_at is tried first; expires_in is used only when expires_at yields nothing
        // positive.
        if (!jsonObject.has("expires_at") && !jsonObject.has("expires_in")) {
            return 0L;
        }
        Object value;
        if (jsonObject.has("expires_at")) {
            value = jsonObject.opt("expires_at");
        }
        else {
            value = null;
        }
        long n;
        if (value != null && value != JSONObject.NULL) {
            if (value instanceof Number) {
                // Values up to 10^12 are taken as seconds, larger ones as milliseconds
                n = ((Number)value).longValue();
                // Zero and negative numbers count as absent. For example, 1700000000 becomes
                // 1700000000000 ms, while 1700000000000 is kept as it is.
                if (n <= 0L) {
                    n = 0L;
                }
                else if (n <= 1000000000000L) {
                    n = n * 1000L;
                }
            }
            else {
                final String trim = String.valueOf(value).trim();
                n = 0L;
                if (!trim.isEmpty() && !"null".equals(trim)) {
                    // Digit strings follow the same seconds-or-milliseconds rule as numbers. A
                    // string too long for a long falls to 0 through NumberFormatException.
                    if (trim.matches("-?\\d+")) {
                        try {
                            final long long1 = Long.parseLong(trim);
                            if (long1 > 0L) {
                                n = long1 > 1000000000000L ? long1 : long1 * 1000L;
                            }
                        }
                        catch (NumberFormatException ex) {
                            n = 0L;
                        }
                    }
                    else {
                        // Other text is tried as a UTC instant, then as a date-time with an
                        // offset, then as a local date-time taken as UTC. For example,
                        // "2030-01-01T00:00:00" parses only at the last step.
                        try {
                            n = Instant.parse(trim).toEpochMilli();
                        }
                        catch (Exception ex) {
                            try {
                                n = OffsetDateTime.parse(trim).toInstant().toEpochMilli();
                            }
                            catch (Exception ex2) {
                                try {
                                    n = LocalDateTime.parse(trim).atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
                                }
                                catch (Exception ex3) {
                                    n = 0L;
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            n = 0L;
        }
        if (n > 0L) {
            return n;
        }
        // expires_in is relative to current: 3600 with current 1000 gives 3600 * 1000 + 1000 =
        // 3601000. The string form accepts only unsigned digits, so "-5" or "1.5" give 0.
        final Object expiresIn = jsonObject.has("expires_in") ? jsonObject.opt("expires_in") : null;
        long seconds;
        if (expiresIn != null && expiresIn != JSONObject.NULL) {
            if (expiresIn instanceof Number) {
                seconds = Math.max(0L, ((Number)expiresIn).longValue());
            }
            else {
                final String trim = String.valueOf(expiresIn).trim();
                if (trim.matches("\\d+")) {
                    try {
                        seconds = Long.parseLong(trim);
                    }
                    catch (NumberFormatException ex) {
                        seconds = 0L;
                    }
                }
                else {
                    seconds = 0L;
                }
            }
        }
        else {
            seconds = 0L;
        }
        if (seconds > 0L) {
            return seconds * 1000L + current;
        }
        return 0L;
    }

    /**
     * An empty value counts as missing, so a key that is present but empty at the top falls
     * through to the nested objects. Returns "" when no object has a non-empty value.
     */
    public static String findNestedString(JSONObject jsonObject, String key) {
        final String value = jsonObject.optString(key, "");
        if (!value.isEmpty()) {
            return value;
        }
        for (final String s : NESTED) {
            final JSONObject nested = jsonObject.optJSONObject(s);
            if (nested != null) {
                final String nestedValue = nested.optString(key, "");
                if (!nestedValue.isEmpty()) {
                    return nestedValue;
                }
            }
        }
        return "";
    }
}
