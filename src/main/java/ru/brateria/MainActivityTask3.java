package ru.brateria;

/**
 * Mode 0 runs the group search; every other value calls loadProfile2.
 */
public final class MainActivityTask3 implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public MainActivityTask3(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.runGroupSearch(this.activity);
                return;
            default:
                MainActivity.loadProfile2(this.activity);
                return;
        }
    }
}
