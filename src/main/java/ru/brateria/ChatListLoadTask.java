/*
 * Runnable that hands a group id and a loaded JSON array back to MainActivity. Kind 0 routes them
 * to onMembersLoaded; every other kind routes them to onGroupsRefreshed with the same three
 * arguments.
 */
package ru.brateria;

import org.json.JSONArray;

public final class ChatListLoadTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String groupId;
    public final JSONArray items;

    public ChatListLoadTask(MainActivity activity, String groupId, JSONArray items, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.groupId = groupId;
        this.items = items;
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
