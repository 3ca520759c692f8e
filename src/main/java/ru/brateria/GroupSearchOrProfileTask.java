/*
 * Lets two static MainActivity routines run as a Runnable, passing the stored activity into
 * whichever one the mode selects.
 */
package ru.brateria;

/**
 * Mode 0 runs the group search; every other value loads the profile.
 */
public final class GroupSearchOrProfileTask implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public GroupSearchOrProfileTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.searchGroups(this.activity);
                return;
            default:
                MainActivity.loadProfileInBackground(this.activity);
                return;
        }
    }
}
