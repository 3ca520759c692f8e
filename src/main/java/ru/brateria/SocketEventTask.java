package ru.brateria;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi-purpose runnable: kinds 0 and 1 call back into MainActivity, kind 2 handles one socket
 * event.
 */
public final class SocketEventTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final int value;

    /**
     * Socket-event form; generation is the client generation captured when the event arrived.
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
        String jSONArray;
        Object obj = this.payload;
        int i = this.value;
        Object obj2 = this.target;
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) obj2;
                mainActivity.scrollToAnchor(i + 1, (String) obj);
                return;
            }
            case 1:
                MainActivity.finishRefresh((MainActivity) obj2, (String) obj, i);
                return;
            default:
                SocketEventListener socketEventListener = (SocketEventListener) obj2;
                // Events from a closed socket or an older generation are dropped, so a reconnect
                // never applies stale messages.
                if (socketEventListener.client.getClosed() || i != socketEventListener.client.getGeneration()) {
                    return;
                }
                MainActivityCallback mainActivityCallback = (MainActivityCallback) socketEventListener.client.getListener();
                JSONObject jSONObject = (JSONObject) obj;
                String optString = jSONObject.optString("type");
                // The type may sit at the top level or inside payload; the top level wins.
                if (optString.isEmpty()) {
                    JSONObject optJSONObject = jSONObject.optJSONObject("payload");
                    if (optJSONObject != null) {
                        optString = optJSONObject.optString("type");
                    }
                }
                if (optString.startsWith("message.")) {
                    JSONObject normalize = InviteUtils.normalize(jSONObject);
                    // If the message can't be normalised or saved, the whole history is reloaded
                    // rather than rendering partial state.
                    if (normalize == null || !MainActivity.getStore(mainActivityCallback.activity).saveMessage(normalize)) {
                        mainActivityCallback.activity.refreshHistory(false, false);
                        return;
                    } else {
                        mainActivityCallback.activity.renderMessages();
                        return;
                    }
                } else if ("reaction.updated".equals(optString)) {
                    JSONObject optJSONObject2 = jSONObject.optJSONObject("payload");
                    if (optJSONObject2 == null) {
                        return;
                    }
                    ChatDatabase store = MainActivity.getStore(mainActivityCallback.activity);
                    String optString2 = optJSONObject2.optString("message_id");
                    JSONArray optJSONArray = optJSONObject2.optJSONArray("reactions");
                    JSONObject optJSONObject3 = optJSONObject2.optJSONObject("reaction_counts");
                    store.getClass();
                    ContentValues contentValues = new ContentValues();
                    // Missing fields are stored as empty JSON, so readers can always parse the
                    // columns.
                    if (optJSONArray == null) {
                        jSONArray = "[]";
                    } else {
                        jSONArray = optJSONArray.toString();
                    }
                    contentValues.put("reactions", jSONArray);
                    contentValues.put("reaction_counts", optJSONObject3 == null ? "{}" : optJSONObject3.toString());
                    store.getWritableDatabase().update("messages", contentValues, "id=?", new String[]{optString2});
                    mainActivityCallback.activity.runOnUiThread(new SocketRefreshTask(mainActivityCallback, 0));
                    return;
                } else if ("read.updated".equals(optString)) {
                    ChatDatabase store = MainActivity.getStore(mainActivityCallback.activity);
                    String optString3 = jSONObject.optString("group_id");
                    String optString4 = jSONObject.optString("user_id");
                    long optLong = jSONObject.optLong("group_seq");
                    int optInt = jSONObject.optInt("member_count", 0);
                    store.getClass();
                    // Both the group and user ids are needed to build the meta keys; without them
                    // only the UI refresh runs.
                    if (optString3 != null && !optString3.isEmpty() && optString4 != null && !optString4.isEmpty()) {
                        store.putMeta("read:" + optString3 + ":" + optString4, String.valueOf(optLong));
                        // A zero or missing count keeps the stored count, which is read back
                        // below; an unparsable value becomes 0.
                        if (optInt > 0) {
                            store.putMeta("members:" + optString3, String.valueOf(optInt));
                        }
                        JSONArray messages = store.getMessages(optString3);
                        SQLiteDatabase writableDatabase = store.getWritableDatabase();
                        if (optInt <= 0) {
                            String meta = store.getMeta("members:" + optString3, "0");
                            optInt = 0;
                            try {
                                optInt = Integer.parseInt(meta);
                            } catch (Exception e) {
                            }
                        }
                        JSONArray memberIds = store.getMemberIds(optString3);
                        for (int msgIndex = 0; msgIndex < messages.length(); msgIndex++) {
                            JSONObject optJSONObject4 = messages.optJSONObject(msgIndex);
                            // Only messages at or below the read sequence count as read by this
                            // user.
                            if (optJSONObject4 != null && optJSONObject4.optLong("group_seq", 0) <= optLong) {
                                JSONArray optJSONArray2 = optJSONObject4.optJSONArray("read_receipts");
                                JSONArray jSONArray2 = optJSONArray2 == null ? new JSONArray() : optJSONArray2;
                                boolean found = false;
                                // Every receipt of the user is raised to the new sequence, never
                                // lowered; a receipt is added only when none exists.
                                for (int receiptIndex = 0; receiptIndex < jSONArray2.length(); receiptIndex++) {
                                    JSONObject optJSONObject5 = jSONArray2.optJSONObject(receiptIndex);
                                    if (optJSONObject5 != null && optString4.equals(optJSONObject5.optString("user_id"))) {
                                        try {
                                            optJSONObject5.put("group_seq", Math.max(optLong, optJSONObject5.optLong("group_seq", 0)));
                                        } catch (Exception e2) {
                                        }
                                        found = true;
                                    }
                                }
                                if (!found) {
                                    JSONObject jSONObject2 = new JSONObject();
                                    try {
                                        jSONObject2.put("user_id", optString4);
                                        jSONObject2.put("group_seq", optLong);
                                        jSONArray2.put(jSONObject2);
                                    } catch (Exception e3) {
                                    }
                                }
                                String optString5 = optJSONObject4.optString("user_id");
                                long optLong2 = optJSONObject4.optLong("group_seq", 0L);
                                ContentValues contentValues2 = new ContentValues();
                                contentValues2.put("read_receipts", jSONArray2.toString());
                                // Read state is recomputed from the merged receipts, the member
                                // count and the member ids.
                                contentValues2.put("read_state", InviteUtils.computeReadState(optString5, jSONArray2, optInt, optLong2, memberIds));
                                contentValues2.put("member_count", Integer.valueOf(optInt));
                                writableDatabase.update("messages", contentValues2, "id=?", new String[]{optJSONObject4.optString("id")});
                            }
                        }
                    }
                    // The UI is refreshed even when the ids were missing and nothing was written.
                    mainActivityCallback.activity.runOnUiThread(new SocketRefreshTask(mainActivityCallback, 1));
                    return;
                } else if ("presence.updated".equals(optString)) {
                    mainActivityCallback.activity.runOnUiThread(new SocketRefreshTask(mainActivityCallback, 2));
                    return;
                } else if ("profile.updated".equals(optString)) {
                    JSONObject optJSONObject6 = jSONObject.optJSONObject("user");
                    if (optJSONObject6 == null) {
                        optJSONObject6 = jSONObject.optJSONObject("payload");
                    }
                    if (optJSONObject6 != null) {
                        String optString6 = optJSONObject6.optString("id", "");
                        String optString7 = optJSONObject6.optString("avatar_id", "");
                        if (!optString6.isEmpty() && !optString7.isEmpty()) {
                            MainActivity mainActivity3 = mainActivityCallback.activity;
                            mainActivity3.cacheAvatar(optString6, optString7);
                            MainActivity.getStore(mainActivityCallback.activity).updateAuthorAvatar(optString6, optString7);
                            // The attachment cache may be null; its cached avatars are evicted
                            // only when it exists.
                            if (MainActivity.getAttachments(mainActivityCallback.activity) != null) {
                                MainActivity.getAttachments(mainActivityCallback.activity).evictAvatars(optString6);
                            }
                        }
                    }
                    // History is reloaded for every profile event, even one with no usable avatar.
                    mainActivityCallback.activity.refreshHistory(false, true);
                    return;
                } else if (optString.startsWith("call.")) {
                    MainActivity.handleCallEvent(mainActivityCallback.activity, optString, jSONObject);
                    return;
                } else {
                    return;
                }
        }
    }
}
