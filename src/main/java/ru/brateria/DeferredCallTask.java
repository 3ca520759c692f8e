/*
 * Carries one deferred call chosen by the constructor used: mode 0 loads an avatar and mode 1
 * loads media through MediaCache, while mode 2 reports a sync failure to MainActivity.
 */
package ru.brateria;

import java.io.Serializable;

public final class DeferredCallTask implements Runnable {
	public final int mode;
	public final Object owner;
	public final Serializable payload;
	public final String key;
	public final boolean flag;

	//MainActivity
	public DeferredCallTask(MainActivity activity, Exception exception, String key, boolean flag) {
		mode = 2;
		this.owner = activity;
		this.payload = exception;
		this.key = key;
		this.flag = flag;
	}

	//MediaCache
	public DeferredCallTask(MediaCache mediaCache, String key, String value, boolean flag) {
		mode = 1;
		this.owner = mediaCache;
		this.key = key;
		this.payload = value;
		this.flag = flag;
	}

	//MediaCache
	public DeferredCallTask(MediaCache mediaCache, String key, boolean flag, String value) {
		mode = 0;
		this.owner = mediaCache;
		this.key = key;
		this.flag = flag;
		this.payload = value;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0: {
				((MediaCache) owner).loadAvatar(key, (String) payload, flag);
				return;
			}
			case 1: {
				((MediaCache) owner).loadMedia(key, (String) payload, flag);
				return;
			}
			default: {
				// The payload is an Exception only in mode 2, where the MainActivity constructor
				// sets it.
				Exception exception = (Exception) payload;
				boolean bool = flag;
				MainActivity.handleSyncFailure((MainActivity) owner, exception, key, bool);
			}
		}
	}
}
