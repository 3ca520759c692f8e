package ru.brateria;

import org.json.JSONArray;

/**
 * Runnable for a loaded group list: kinds 0 and 2 show it unless another screen was opened in the
 * meantime, kind 1 (after joining a group) leaves the join screen for it, and kind 3 loads the
 * groups from the server with the given list as the offline fallback.
 */
public final class GroupsUiTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final JSONArray groups;

    public GroupsUiTask(MainActivity activity, JSONArray groups, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.groups = groups;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Kind 1 clears the loading state set while joining before the list is rendered.
            case 1:
                this.activity.setLoading(false);
                this.activity.renderGroups(this.groups);
                return;
            case 3:
                MainActivity.loadGroups(this.activity, this.groups);
                return;
            // Kinds 0 and 2, and any unlisted kind, all go to onGroupsLoaded.
            default:
                MainActivity.onGroupsLoaded(this.activity, this.groups);
                return;
        }
    }
}
