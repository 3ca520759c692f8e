/*
 * Runnable that runs one CallManager heartbeat or audio-route step for a given watch generation,
 * chosen by mode.
 */
package ru.brateria;

import android.content.Context;

public final class GenerationTask implements Runnable {
    public final int mode;
    public final int generation;
    public final Context context;

    public GenerationTask(int generation, int mode, Context context) {
        this.mode = mode;
        this.generation = generation;
        this.context = context;
    }

    @Override
    public final void run() {
        // Modes 2 and 3 behave the same as every other value besides 0 and 1.
        switch (this.mode) {
            case 0:
                // Modes 0 and 1 pass the generation on without checking it.
                CallManager.startHeartbeat(this.context, this.generation);
                return;
            case 1:
                CallManager.scheduleHeartbeatCheck(this.context, this.generation);
                return;
            case 2: {
                // The route is applied only while the generation is still current. A task created
                // with 4 when the watch generation is already 5 returns without touching audio.
                int current = CallManager.getWatchGeneration();
                if (this.generation == current) {
                    String route = CallManager.getRoute();
                    CallManager.applyAudioRoute(this.context, route);
                    return;
                }
                return;
            }
            case 3: {
                int current = CallManager.getWatchGeneration();
                if (this.generation == current) {
                    String route = CallManager.getRoute();
                    CallManager.applyAudioRoute(this.context, route);
                    return;
                }
                return;
            }
            default: {
                int current = CallManager.getWatchGeneration();
                if (this.generation == current) {
                    String route = CallManager.getRoute();
                    CallManager.applyAudioRoute(this.context, route);
                    return;
                }
                return;
            }
        }
    }
}
