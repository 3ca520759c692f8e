package ru.brateria;

import android.content.Context;

/**
 * Passes the result of X0.f_2 to PushService as a String token.
 */
public final class PushTokenRegistrar implements PushListener, X0.f_2 {

	public final Context context;

	public PushTokenRegistrar(Context context) {
		this.context = context;
	}

	@Override
	public void c(Object result) {
		PushService.registerToken(context, (String) result);
	}
}
