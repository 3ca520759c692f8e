/*
 * Runnable that dispatches to one of two BackgroundService routines by mode: 0 runs runCallWatch,
 * and any other value runs runSync.
 */
package ru.brateria;

public final class ServiceTask implements Runnable {
    public final BackgroundService service;
    public final int mode;

    public ServiceTask(BackgroundService service, int mode) {
        this.mode = mode;
        this.service = service;
    }
    @Override
    public void run() {
        switch (mode) {
            case 0: {
                BackgroundService.runCallWatch(service);
                return;
            }
            default: {
                BackgroundService.runSync(service);
                return;
            }
        }
    }
}
