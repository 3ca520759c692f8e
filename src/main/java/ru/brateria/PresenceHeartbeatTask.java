package ru.brateria;

/**
 * Runs MainActivityTask mode 21 on a new thread, then reposts itself every 30 seconds with no
 * stop condition.
 */
public final class PresenceHeartbeatTask implements Runnable {
	final MainActivity activity;

	public PresenceHeartbeatTask(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		// A fresh thread per tick keeps work off the handler's thread; a slow tick can overlap the
		// next.
		new Thread(new MainActivityTask(this.activity, 21)).start();
		MainActivity.getHandler(this.activity).postDelayed(this, 30000);
	}
}
