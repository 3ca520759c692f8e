/*
 * Pins how AuthJsonUtils reads token expiry, nested strings and conflict errors from JSON. Times
 * are in milliseconds, and the second argument of parseExpiresAt serves as the current time.
 */
package ru.brateria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class AuthJsonUtilsTest {
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void expiryIsFoundAtTheTopLevelThenInWrappersInOrder() throws Exception {
        // A top-level value in seconds is scaled, so 5 becomes 5 000 ms. When both wrappers are
        // present, the 7 under tokens wins over the 9 under auth. An unrecognised wrapper is
        // ignored and the result is 0.
        assertEquals(5_000L, AuthJsonUtils.findExpiresAt(json("{\"expires_at\":5}"), 0));
        assertEquals(7_000L, AuthJsonUtils.findExpiresAt(
                json("{\"auth\":{\"expires_at\":9},\"tokens\":{\"expires_at\":7}}"), 0));
        assertEquals(0L, AuthJsonUtils.findExpiresAt(json("{\"other\":{\"expires_at\":7}}"), 0));
    }

    @Test
    public void expiresAtReadsSecondsMillisAndDates() throws Exception {
        // 1700000000 and its millisecond form land on the same instant: seconds are scaled by
        // 1000, and millisecond values are kept as they are. A numeric string counts as seconds.
        assertEquals(1_700_000_000_000L, AuthJsonUtils.parseExpiresAt(json("{\"expires_at\":1700000000}"), 0));
        assertEquals(1_700_000_000_123L, AuthJsonUtils.parseExpiresAt(json("{\"expires_at\":1700000000123}"), 0));
        assertEquals(1_700_000_000_000L, AuthJsonUtils.parseExpiresAt(json("{\"expires_at\":\"1700000000\"}"), 0));
        // Midnight of 1970-01-02 UTC is 86 400 000 ms. A +01:00 offset moves it an hour earlier,
        // to 82 800 000, and a date with no offset is read as UTC.
        assertEquals(86_400_000L, AuthJsonUtils.parseExpiresAt(json("{\"expires_at\":\"1970-01-02T00:00:00Z\"}"), 0));
        assertEquals(82_800_000L, AuthJsonUtils.parseExpiresAt(json("{\"expires_at\":\"1970-01-02T00:00:00+01:00\"}"), 0));
        assertEquals(86_400_000L, AuthJsonUtils.parseExpiresAt(json("{\"expires_at\":\"1970-01-02T00:00:00\"}"), 0));
    }

    @Test
    public void expiresInCountsFromNowAndOnlyWhenExpiresAtGivesNothing() throws Exception {
        // expires_in counts from now: 1 000 + 3 600 × 1 000 = 3 601 000. An unreadable expires_at
        // falls back to it, while a negative value of either gives 0.
        assertEquals(3_601_000L, AuthJsonUtils.parseExpiresAt(json("{\"expires_in\":3600}"), 1_000));
        assertEquals(3_601_000L, AuthJsonUtils.parseExpiresAt(json("{\"expires_at\":\"soon\",\"expires_in\":\"3600\"}"), 1_000));
        assertEquals(0L, AuthJsonUtils.parseExpiresAt(json("{\"expires_in\":\"-5\"}"), 1_000));
        assertEquals(0L, AuthJsonUtils.parseExpiresAt(json("{\"expires_at\":-1}"), 1_000));
    }

    @Test
    public void nestedStringPrefersTheTopLevelAndSkipsEmptyValues() throws Exception {
        assertEquals("top", AuthJsonUtils.findNestedString(json("{\"access_token\":\"top\",\"session\":{\"access_token\":\"s\"}}"), "access_token"));
        // An empty string under session is skipped in favour of the value under tokens. With no
        // match anywhere, the result is the empty string.
        assertEquals("t", AuthJsonUtils.findNestedString(json("{\"session\":{\"access_token\":\"\"},\"tokens\":{\"access_token\":\"t\"}}"), "access_token"));
        assertEquals("", AuthJsonUtils.findNestedString(json("{}"), "access_token"));
    }

    @Test
    public void conflictIsA409OrADuplicateText() {
        assertTrue(AuthJsonUtils.isConflictError(409, null));
        // Status 409 is enough on its own. Other statuses count only with a duplicate or
        // already-used text, and merely naming client_message_id is not a conflict.
        assertTrue(AuthJsonUtils.isConflictError(400, "CLIENT_MESSAGE_ID already used"));
        assertTrue(AuthJsonUtils.isConflictError(422, "Duplicate message"));
        assertFalse(AuthJsonUtils.isConflictError(400, "client_message_id missing"));
    }
}
