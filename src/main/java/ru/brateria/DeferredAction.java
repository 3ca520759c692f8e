package ru.brateria;

import android.content.Context;

/**
 * Mode 0 connects a GroupSocketClient, mode 1 fetches the push config and token, and any other
 * value sends the PushService presence heartbeat.
 */
public final class DeferredAction implements Runnable {
	public final int mode;
	public final Object target;

	public DeferredAction(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0: {
				((GroupSocketClient) target).connect();
				return;
			}
			case 1: {
				PushService.fetchConfigAndToken((Context) target);
				return;
			}
			default: {
				((PushService) target).sendHeartbeat();
			}
		}
	}
}
