package ru.brateria;

public final class IndexedRunnable implements Runnable {
    public final int mode;
    public final int value;

    public IndexedRunnable(int value, int mode) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public void run() {
        // Both branches pass the value to CallStateManager.onRingTick; the mode does not change
        // the behavior.
        switch (mode) {
            case 0: {
                CallStateManager.onRingTick(value);
                return;
            }
            default: {
                CallStateManager.onRingTick(value);
                return;
            }
        }
    }
}
