package ru.brateria;

import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Runnable posted to the main thread: kind 12 reports a failed load to one LoadCallback, kind 13
 * to every callback in a list (which may be null), kind 16 starts an activity from a Context.
 */
public final class FailureNotice implements Runnable {
	public final Object target;
	public final int kind;
	public final Object payload;

	public FailureNotice(Object target, int kind, Object payload) {
		this.target = target;
		this.kind = kind;
		this.payload = payload;
	}

	@Override
	public final void run() {
		// Any kind other than 12 or 13 takes the default branch, so target must then be a Context
		// and payload an Intent.
		switch (kind) {
			case 12:
				((LoadCallback) target).onError((Exception) payload);
				return;
			case 13:
				if (target != null) {
					for (Object callback : (List<?>) target) {
						((LoadCallback) callback).onError((Exception) payload);
					}
				}
				return;
			default:
				((Context) target).startActivity((Intent) payload);
		}
	}
}
