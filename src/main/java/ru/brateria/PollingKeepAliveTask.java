/*
 * Watchdog that restarts the service's polling when it is not running, then reposts itself on the
 * service's handler every 30 seconds, indefinitely.
 */
package ru.brateria;

public final class PollingKeepAliveTask implements Runnable {
    private final BackgroundService service;

    public PollingKeepAliveTask(BackgroundService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (!BackgroundService.isPolling(service)) {
            BackgroundService.startPolling(service);
        }
        BackgroundService.getHandler(service).postDelayed(this, 30000L);
    }
}
