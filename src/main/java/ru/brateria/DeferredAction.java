package ru.brateria;

import android.content.Context;

/**
 * Mode 0 connects a GroupSocketClient, mode 1 runs a Context task, and any other value runs a
 * PushService task.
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
				PushService.runContextTask((Context) target);
				return;
			}
			default: {
				PushService.runServiceTask((PushService) target);
			}
		}
	}
}
