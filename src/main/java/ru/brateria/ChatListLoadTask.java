package ru.brateria;

import org.json.JSONArray;

/**
 * Runnable: kind 0 refreshes members of the group, any other kind reports a groups refresh.
 */
public final class ChatListLoadTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String groupId;
    public final JSONArray items;

    public ChatListLoadTask(MainActivity mainActivity, String str, JSONArray jSONArray, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.groupId = str;
        this.items = jSONArray;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.onMembersLoaded(this.activity, this.groupId, this.items);
                return;
            default:
                MainActivity.onGroupsRefreshed(this.activity, this.groupId, this.items);
                return;
        }
    }
}
