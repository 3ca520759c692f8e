package ru.brateria;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Passes a fetched push token to PushService as a String token. As BrateRiaClient's session
 * listener, it sends MainActivity to its expired-session screen.
 */
public final class PushTokenRegistrar implements PushListener, SessionExpiredListener, OnSuccessListener<String> {

	public final Context context;

	public PushTokenRegistrar(Context context) {
		this.context = context;
	}

	@Override
	public void onSuccess(String result) {
		PushService.registerToken(context, result);
	}

	@Override
	public void onAuthRequired() {
		if (context instanceof MainActivity) {
			((MainActivity) context).runOnUiThread(new MainActivityTask((MainActivity) context, 28));
		}
	}
}
