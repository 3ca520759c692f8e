package ru.brateria;

import android.content.Context;

/**
 * Passes the result of X0.f_2 to PushService as a String token. As BrateRiaClient's session
 * listener, it sends MainActivity to its expired-session screen.
 */
public final class PushTokenRegistrar implements PushListener, SessionExpiredListener, X0.f_2 {

	public final Context context;

	public PushTokenRegistrar(Context context) {
		this.context = context;
	}

	@Override
	public void c(Object result) {
		PushService.registerToken(context, (String) result);
	}

	@Override
	public void onAuthRequired() {
		if (context instanceof MainActivity) {
			((MainActivity) context).runOnUiThread(new MainActivityTask2((MainActivity) context, 28));
		}
	}
}
