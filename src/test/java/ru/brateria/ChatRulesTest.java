package ru.brateria;

import static org.junit.Assert.assertEquals;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules the chat jobs rest on: the read state (ticks) from receipts, and the outbox resend
// that must not duplicate a message the server already holds.
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
    @Rule public final AppHarness app = new AppHarness();

    /**
     * Arguments alternate user id and group seq. An odd count reads past the end of the array.
     */
    private static JSONArray receipts(Object... userAndSeq) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < userAndSeq.length; i += 2) list.put(ChatServer.obj("user_id", userAndSeq[i], "group_seq", userAndSeq[i + 1]));
        return list;
    }

    @Test
    public void readStateCountsOtherMembersWhoReadAtOrPastTheMessage() {
        JSONArray members = new JSONArray().put("a").put("b").put("c");
        // The author's own receipt and receipts before the message don't count.
        assertEquals("delivered", InviteUtils.computeReadState("a", receipts("a", 9, "b", 4), 3, 5, members));
        // A receipt at exactly the message's seq counts as read.
        assertEquals("read", InviteUtils.computeReadState("a", receipts("b", 5), 3, 5, members));
        assertEquals("read_by_all", InviteUtils.computeReadState("a", receipts("b", 5, "c", 7), 3, 5, members));
        // Someone who has left the group is not a reader; without member ids the count decides.
        assertEquals("read", InviteUtils.computeReadState("a", receipts("b", 5, "x", 5), 3, 5, members));
        // With no member list, x counts as well. Two readers then reach read_by_all, the same as b
        // and c above.
        assertEquals("read_by_all", InviteUtils.computeReadState("a", receipts("b", 5, "x", 5), 3, 5, null));
    }

    @Test
    public void outboxResendKeepsOneCopyOfWhatTheServerAlreadyHasAndRenamesOldIds() throws Exception {
        String group = app.server.createGroup("Семья");
        app.signIn("Аня", group);
        // The first send reached the server, but its answer was lost; the second has a pre-UUID id.
        String sent = UUID.randomUUID().toString();
        // Posted straight to the server, so it already holds this client_message_id while the
        // outbox still has it queued.
        app.client.executeRequest("POST", "/api/v1/groups/" + group + "/messages",
                ChatServer.obj("client_message_id", sent, "text", "раз").toString(), false, false);
        ChatDatabase store = ChatDatabase.getInstance(app.context);
        // Queued with the id the server already stored. The resend must not create a second copy.
        store.insertOutboxMessage(group, "раз", new JSONArray(), sent, "");
        // "local-2" is not a UUID, so the resend has to give it a new id.
        store.insertOutboxMessage(group, "два", new JSONArray(), "local-2", "");
        MainActivity activity = app.launch();
        activity.resendQueuedMessages();
        // Two local messages, not three: the already-delivered one is merged rather than added.
        AppHarness.await(() -> store.getOutbox().length() == 0 && store.getMessages(group).length() == 2);
        JSONArray onServer = new JSONArray(app.client.executeRequest("GET", "/api/v1/groups/" + group + "/messages?since=0", null, false, false));
        assertEquals(2, onServer.length());
        assertEquals("раз", onServer.getJSONObject(0).getString("text"));
        JSONObject second = onServer.getJSONObject(1);
        assertEquals("два", second.getString("text"));
        // Parsing and reprinting equals the stored value only for a canonical UUID string, which
        // shows that "local-2" was replaced.
        assertEquals(second.getString("client_message_id"), UUID.fromString(second.getString("client_message_id")).toString());
    }
}
