/*
 * Runs BrateRiaClient against a real ChatServer on a local port, started fresh before each test
 * and stopped after it. The client finds the server through the brateria.servers system property.
 * Every test but the first signs in through signIn, which creates a session with an invite into
 * the group made in startServer. Each test then checks one behaviour end to end over HTTP: token
 * storage, refresh before expiry and after a 401, rejected sessions, failover between server URLs,
 * chunked upload and download, and the ChatDatabase store fed from server replies.
 */
package ru.brateria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the application Context and its SharedPreferences, so clients can be built
 * and their stored state read without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class BrateRiaClientTest {
    /**
     * Every client gets this same context, so a second BrateRiaClient built from it sees what the
     * first one stored.
     */
    final Context context = RuntimeEnvironment.getApplication();
    ChatServer server;
    /**
     * Id of the group made for this test; it goes into invites, REST paths and outbox rows.
     */
    String group;

    @Before
    public void startServer() throws Exception {
        // Runs before anything is built, so this test's clients and store start from the state
        // AppHarness resets.
        AppHarness.resetAppSingletons();
        // Port 0 lets the server bind any free port, and url() gives the address that was bound,
        // which is why the property below is set from it.
        server = new ChatServer().start(0);
        group = server.createGroup("Семья");
        // A single URL by default; the failover test replaces it with a comma-separated list whose
        // first entry is dead.
        System.setProperty("brateria.servers", server.url());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    BrateRiaClient signIn() throws Exception {
        BrateRiaClient client = new BrateRiaClient(context);
        client.createSession("Аня", server.createInvite(group, 1));
        return client;
    }

    @Test
    public void sessionWithInviteJoinsTheGroupAndKeepsTokensInPlainPreferences() throws Exception {
        BrateRiaClient client = new BrateRiaClient(context);
        // The invite is padded with spaces on both sides, and the session must still join the
        // group, as the group list below shows.
        JSONObject user = client.createSession("Аня", " " + server.createInvite(group, 1) + " ");
        assertFalse(user.optString("id").isEmpty());
        JSONArray groups = new JSONArray(client.executeRequest("GET", "/api/v1/groups", null, false, false));
        assertEquals("Семья", groups.getJSONObject(0).getString("name"));
        // No Android keystore here, so the credentials stay in the plain "brateria" preferences.
        assertEquals(client.getCurrentAccessToken(), context.getSharedPreferences("brateria", 0).getString("access_token", ""));
    }

    @Test
    public void refreshesBeforeExpiryAndAfter401() throws Exception {
        // With a five-second access lifetime, the test expects the very next request to refresh
        // first, so the token read after it differs.
        server.accessTtlSeconds = 5;
        BrateRiaClient client = signIn();
        String first = client.getCurrentAccessToken();
        client.executeRequest("GET", "/api/v1/me", null, false, false);
        String second = client.getCurrentAccessToken();
        assertNotEquals(first, second);

        server.accessTtlSeconds = 3600;
        // A manual refresh now yields a token that lasts an hour, so the request below cannot be
        // refreshing because expiry is near.
        client.refreshAccessToken();
        String third = client.getCurrentAccessToken();
        // From here the server rejects current tokens, so the request meets a 401. It must still
        // return the profile, and afterwards the client must hold a new token.
        server.expireAccessTokens();
        assertEquals("Аня", new JSONObject(client.executeRequest("GET", "/api/v1/me", null, false, false)).getString("display_name"));
        assertNotEquals(third, client.getCurrentAccessToken());
    }

    /**
     * fail() throws an AssertionError, which is not an Exception, so a request that succeeds
     * escapes the catch and fails the test; an exception of any other type fails the instanceof
     * check.
     */
    void assertAuthRequired(BrateRiaClient client) {
        try {
            client.executeRequest("GET", "/api/v1/me", null, false, false);
            fail();
        } catch (Exception expected) {
            assertTrue(expected instanceof AuthRequiredException);
        }
    }

    @Test
    public void deniedRefreshAndBannedDeviceEndInAuthRequired() throws Exception {
        BrateRiaClient client = signIn();
        boolean[] told = new boolean[1];
        // The listener is static, so it is cleared again further down to keep it from firing in
        // later tests.
        BrateRiaClient.setSessionListener(() -> told[0] = true);
        server.revokeSessions();
        assertAuthRequired(client);
        // The denied tokens are dropped and the listener is told, as for a ban.
        assertTrue(told[0]);
        assertFalse(client.hasSession());

        told[0] = false;
        // Signs in again with no invite to get a fresh session and the user id the ban needs; told
        // was reset just before, so the later check proves a second notification.
        JSONObject user = client.createSession("Аня", null);
        server.ban(user.getString("id"));
        assertAuthRequired(client);
        BrateRiaClient.setSessionListener(null);
        assertTrue(told[0]);
        assertFalse(client.hasSession());
        // Unlike the revoke case, the ban also leaves a session_rejected flag in the plain
        // preferences.
        assertTrue(context.getSharedPreferences("brateria", 0).getBoolean("session_rejected", false));
    }

    @Test
    public void failsOverToTheNextServerAndRemembersIt() throws Exception {
        int deadPort;
        // The socket takes a free port and closes at once, so nothing is listening there when the
        // client tries it.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        System.setProperty("brateria.servers", "http://127.0.0.1:" + deadPort + "," + server.url());
        BrateRiaClient client = signIn();
        assertEquals(server.url(), client.getActiveServer());
        // A new client built from the same context starts on the second URL too, so the chosen
        // server is stored rather than kept only in one instance.
        assertEquals(server.url(), new BrateRiaClient(context).getActiveServer());
    }

    @Test
    public void uploadReportsProgressAndDownloadsTheSameBytes() throws Exception {
        BrateRiaClient client = signIn();
        byte[] data = new byte[40000];
        // A fixed seed makes the 40000 bytes the same on every run.
        new Random(7).nextBytes(data);
        List<Long> progress = new ArrayList<>();
        JSONObject upload = client.uploadFile(group, new ByteArrayInputStream(data), "photo \"1\".jpg", "image/jpeg", data.length,
                (sent, total) -> progress.add(sent));
        // One report per chunk read (at most 16384 bytes), ending at the full size.
        assertTrue(progress.size() >= 3);
        // The reported counts are cumulative: with 16384-byte reads they run 16384, 32768, then
        // 40000 after a final 7232-byte read.
        assertEquals(40000L, (long) progress.get(progress.size() - 1));
        // The quotes in the given file name come back as underscores in the stored name.
        assertEquals("photo _1_.jpg", upload.getString("name"));
        try (InputStream in = client.downloadStream("/api/v1/groups/" + group + "/uploads/" + upload.getString("id"))) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    @Test
    public void storeKeepsGroupsMessagesAndSettlesTheOutbox() throws Exception {
        BrateRiaClient client = signIn();
        ChatDatabase store = ChatDatabase.getInstance(context);
        // Queues the message under client id c-1, the same id the POST below sends; that shared id
        // is how the saved reply is matched to this outbox row.
        store.insertOutboxMessage(group, "Привет", new JSONArray(), "c-1", null);
        assertEquals(1, store.getOutbox().length());
        String sent = client.executeRequest("POST", "/api/v1/groups/" + group + "/messages",
                new JSONObject().put("client_message_id", "c-1").put("text", "Привет").toString(), false, false);
        // Saving the server's copy returns true and removes the outbox row that has the same
        // client id.
        assertTrue(store.saveMessage(InviteUtils.extractMessage(new JSONObject(sent))));
        assertEquals(0, store.getOutbox().length());

        store.syncGroups(new JSONArray(client.executeRequest("GET", "/api/v1/groups", null, false, false)));
        assertEquals("Привет", store.getGroups().getJSONObject(0).getString("last_message"));
        JSONObject message = store.getMessages(group).getJSONObject(0);
        assertEquals(1, message.getLong("group_seq"));
        assertTrue(message.getLong("created_at_ms") > 0);

        // Read state follows the receipts of the other members.
        String me = message.getString("user_id");
        // Re-saving the same message with a receipt from u9 at group_seq 1 records that u9 has
        // read it.
        store.saveMessage(new JSONObject(sent).put("read_receipts", new JSONArray("[{\"user_id\":\"u9\",\"group_seq\":1}]")));
        // With members me and u9, the only other member has read it, so the state is read_by_all;
        // adding u8 below leaves one reader out of two others, so the state drops to read.
        store.updateGroupMembers(group, new JSONArray("[{\"user_id\":\"" + me + "\"},{\"user_id\":\"u9\"}]"));
        assertEquals("read_by_all", store.getMessages(group).getJSONObject(0).getString("read_state"));
        store.updateGroupMembers(group, new JSONArray("[{\"user_id\":\"" + me + "\"},{\"user_id\":\"u9\"},{\"user_id\":\"u8\"}]"));
        assertEquals("read", store.getMessages(group).getJSONObject(0).getString("read_state"));
    }
}
