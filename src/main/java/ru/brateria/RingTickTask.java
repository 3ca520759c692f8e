package ru.brateria;

public final class RingTickTask implements Runnable {
    public final int mode;
    /**
     * Generation handed to onRingTick, captured when the tick was created.
     */
    public final int generation;

    /**
     * The constructor takes the generation first and the mode second, the reverse of the field
     * order.
     */
    public RingTickTask(int generation, int mode) {
        this.mode = mode;
        this.generation = generation;
    }

    @Override
    public void run() {
        // Both branches pass the generation to CallStateManager.onRingTick; the mode does not
        // change the behavior.
        switch (mode) {
            case 0: {
                CallStateManager.onRingTick(generation);
                return;
            }
            default: {
                CallStateManager.onRingTick(generation);
                return;
            }
        }
    }
}
