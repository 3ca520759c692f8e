/*
 * Runnable with three jobs chosen by kind. Kinds 0 and 1 pass a string and an int to MainActivity,
 * to scroll to an anchor or to finish a refresh. Kind 2, built by the listener constructor,
 * applies one socket event: it drops the event if the client is closed or its generation has
 * changed, finds the event type, updates the local ChatDatabase and asks the activity to redraw or
 * refresh. Database writes run on whatever thread runs this task; the reaction, read and presence
 * refreshes are posted with runOnUiThread as SocketRefreshTask.
 */
package ru.brateria;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SocketEventTask implements Runnable {
    public final int kind;
    /**
     * target and payload are typed by kind: a SocketEventListener and a JSONObject for kind 2, a
     * MainActivity and a String otherwise.
     */
    public final Object target;
    public final Object payload;
    /**
     * The client generation for kind 2; otherwise the int passed by the caller.
     */
    public final int value;

    /**
     * This constructor always sets kind 2. The other constructor takes the kind from its caller
     * and must not be given 2, because run would then cast its MainActivity target to
     * SocketEventListener.
     */
    public SocketEventTask(SocketEventListener listener, int generation, JSONObject event) {
        this.kind = 2;
        this.target = listener;
        this.value = generation;
        this.payload = event;
    }

    public SocketEventTask(MainActivity activity, String text, int value, int kind) {
        this.kind = kind;
        this.target = activity;
        this.payload = text;
        this.value = value;
    }

    @Override
    public final void run() {
        String reactionsJson;
        switch (this.kind) {
            case 0: {
                ((MainActivity) target).scrollToAnchor(value + 1, (String) payload);
                return;
            }
            case 1:
                MainActivity.finishRefresh((MainActivity) target, (String) payload, value);
                return;
            default:
                SocketEventListener listener = (SocketEventListener) target;
                // An event is dropped once the client is closed or when its generation no longer
                // matches the client's current generation.
                if (listener.client.getClosed() || value != listener.client.getGeneration()) {
                    return;
                }
                // The client's listener must be a MainActivityCallback; every branch below works
                // through its activity.
                MainActivityCallback callback = (MainActivityCallback) listener.client.getListener();
                JSONObject event = (JSONObject) payload;
                String type = event.optString("type");
                // The type is read from the top level first, and from the nested payload only when
                // the top-level type is missing or empty.
                if (type.isEmpty()) {
                    JSONObject nested = event.optJSONObject("payload");
                    if (nested != null) {
                        type = nested.optString("type");
                    }
                }
                // A message event is normalized and saved; if normalize returns null or
                // saveMessage returns false, the whole history is refreshed instead of rendering
                // from the store.
                if (type.startsWith("message.")) {
                    JSONObject normalize = InviteUtils.normalize(event);
                    if (normalize == null || !MainActivity.getStore(callback.activity).saveMessage(normalize)) {
                        callback.activity.refreshHistory(false, false);
                        return;
                    } else {
                        callback.activity.renderMessages();
                        return;
                    }
                } else if ("reaction.updated".equals(type)) {
                    JSONObject reaction = event.optJSONObject("payload");
                    if (reaction == null) {
                        return;
                    }
                    ChatDatabase store = MainActivity.getStore(callback.activity);
                    String messageId = reaction.optString("message_id");
                    JSONArray reactions = reaction.optJSONArray("reactions");
                    JSONObject reactionCounts = reaction.optJSONObject("reaction_counts");
                    ContentValues contentValues = new ContentValues();
                    // A missing array or object is stored as "[]" or "{}", so both columns always
                    // hold parseable JSON; the refresh is posted whether or not a row matched
                    // message_id.
                    if (reactions == null) {
                        reactionsJson = "[]";
                    } else {
                        reactionsJson = reactions.toString();
                    }
                    contentValues.put("reactions", reactionsJson);
                    contentValues.put("reaction_counts", reactionCounts == null ? "{}" : reactionCounts.toString());
                    store.getWritableDatabase().update("messages", contentValues, "id=?", new String[]{messageId});
                    callback.activity.runOnUiThread(new SocketRefreshTask(callback, 0));
                    return;
                } else if ("read.updated".equals(type)) {
                    ChatDatabase store = MainActivity.getStore(callback.activity);
                    String groupId = event.optString("group_id");
                    String userId = event.optString("user_id");
                    // optLong returns 0 for a missing group_seq, so only messages whose sequence
                    // is 0 or less would be marked.
                    long readSeq = event.optLong("group_seq");
                    int memberCount = event.optInt("member_count", 0);
                    // Without both a group id and a user id nothing is stored, but the refresh
                    // below is still posted.
                    if (groupId != null && !groupId.isEmpty() && userId != null && !userId.isEmpty()) {
                        // The read:group:user key keeps the user's latest read sequence;
                        // members:group is written only when the event carries a positive count.
                        store.putMeta("read:" + groupId + ":" + userId, String.valueOf(readSeq));
                        if (memberCount > 0) {
                            store.putMeta("members:" + groupId, String.valueOf(memberCount));
                        }
                        JSONArray messages = store.getMessages(groupId);
                        SQLiteDatabase writableDatabase = store.getWritableDatabase();
                        // When the event has no count, the stored count is used: "12" gives 12,
                        // while an unparsable value leaves 0.
                        if (memberCount <= 0) {
                            String meta = store.getMeta("members:" + groupId, "0");
                            memberCount = 0;
                            try {
                                memberCount = Integer.parseInt(meta);
                            } catch (Exception e) {
                            }
                        }
                        JSONArray memberIds = store.getMemberIds(groupId);
                        for (int msgIndex = 0; msgIndex < messages.length(); msgIndex++) {
                            JSONObject message = messages.optJSONObject(msgIndex);
                            // Only messages at or below the read sequence get the receipt; a
                            // message without group_seq counts as 0, so it is always included.
                            if (message != null && message.optLong("group_seq", 0) <= readSeq) {
                                JSONArray storedReceipts = message.optJSONArray("read_receipts");
                                // A message with no stored receipts starts a new array that is
                                // then written back.
                                JSONArray receipts = storedReceipts == null ? new JSONArray() : storedReceipts;
                                boolean found = false;
                                // Every receipt of the user is raised to the new sequence, never
                                // lowered; a receipt is added only when none exists.
                                for (int receiptIndex = 0; receiptIndex < receipts.length(); receiptIndex++) {
                                    JSONObject receipt = receipts.optJSONObject(receiptIndex);
                                    if (receipt != null && userId.equals(receipt.optString("user_id"))) {
                                        try {
                                            // For example, a stored receipt at 9 with readSeq 7
                                            // stays at 9.
                                            receipt.put("group_seq", Math.max(readSeq, receipt.optLong("group_seq", 0)));
                                        } catch (Exception e2) {
                                        }
                                        found = true;
                                    }
                                }
                                if (!found) {
                                    JSONObject receipt = new JSONObject();
                                    try {
                                        receipt.put("user_id", userId);
                                        receipt.put("group_seq", readSeq);
                                        receipts.put(receipt);
                                    } catch (Exception e3) {
                                    }
                                }
                                String author = message.optString("user_id");
                                long messageSeq = message.optLong("group_seq", 0L);
                                ContentValues readValues = new ContentValues();
                                readValues.put("read_receipts", receipts.toString());
                                // Each touched row has its receipts, read state and member count
                                // rewritten; the state is recomputed from the author, the updated
                                // receipts, the member count, the message sequence and the member
                                // ids.
                                readValues.put("read_state", InviteUtils.computeReadState(author, receipts, memberCount, messageSeq, memberIds));
                                readValues.put("member_count", Integer.valueOf(memberCount));
                                writableDatabase.update("messages", readValues, "id=?", new String[]{message.optString("id")});
                            }
                        }
                    }
                    // Posted even when the ids were missing and nothing was written.
                    callback.activity.runOnUiThread(new SocketRefreshTask(callback, 1));
                    return;
                } else if ("presence.updated".equals(type)) {
                    // Presence changes write nothing locally; they only post refresh mode 2.
                    callback.activity.runOnUiThread(new SocketRefreshTask(callback, 2));
                    return;
                } else if ("profile.updated".equals(type)) {
                    // The user object is taken from "user" first, then from "payload".
                    JSONObject user = event.optJSONObject("user");
                    if (user == null) {
                        user = event.optJSONObject("payload");
                    }
                    if (user != null) {
                        String profileId = user.optString("id", "");
                        String avatarId = user.optString("avatar_id", "");
                        // An avatar change needs both ids non-empty; then the activity's avatar
                        // cache, the stored author avatars and, when present, the attachment
                        // avatar cache are all updated.
                        if (!profileId.isEmpty() && !avatarId.isEmpty()) {
                            callback.activity.cacheAvatar(profileId, avatarId);
                            MainActivity.getStore(callback.activity).updateAuthorAvatar(profileId, avatarId);
                            // getAttachments may return null, so eviction is skipped in that case.
                            if (MainActivity.getAttachments(callback.activity) != null) {
                                MainActivity.getAttachments(callback.activity).evictAvatars(profileId);
                            }
                        }
                    }
                    // The history is refreshed with (false, true) even when no user or avatar was
                    // found.
                    callback.activity.refreshHistory(false, true);
                    return;
                } else if (type.startsWith("call.")) {
                    // Call events are passed on with their type and the whole event.
                    MainActivity.handleCallEvent(callback.activity, type, event);
                    return;
                } else {
                    // Any other event type is ignored.
                    return;
                }
        }
    }
}
