/*
 * Re-posts itself on the service's handler every five seconds and restarts call watching whenever
 * the service reports it is not running.
 */
package ru.brateria;

public final class CallWatchKeepAliveTask implements Runnable {
  final BackgroundService service;

  public CallWatchKeepAliveTask(BackgroundService service) { this.service = service; }

  @Override public void run() {
    if (!BackgroundService.isCallWatching(service)) BackgroundService.startCallWatching(service);
    BackgroundService.getHandler(service).postDelayed(this, 5000L);
  }
}
