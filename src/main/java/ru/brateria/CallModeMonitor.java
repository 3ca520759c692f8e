/*
 * Counts acquire and release calls so that the listeners are registered on the first acquire and
 * removed on the last release. For example, two acquires followed by one release leave them in
 * place, and the second release removes them. Both listener types route into endCallIfActive
 * through the application context stored here.
 */
package ru.brateria;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

/**
 * Reference-counted registration of audio-mode and phone-state listeners that end
 * the app's own call when a regular phone call starts.
 */
public final class CallModeMonitor {

	private static AudioManager.OnModeChangedListener modeListener;
	private static PhoneStateListener phoneListener;
	private static TelephonyManager telephony;
	/**
	 * Number of outstanding acquire calls; it never goes below zero because release returns early
	 * at zero.
	 */
	private static int holders;
	private static boolean leaving;
	private static Context appContext;

	private CallModeMonitor() {
	}

	public static void onAudioModeChanged(int mode) {
		if (mode == AudioManager.MODE_IN_CALL) {
			endCallIfActive(appContext);
		}
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static void acquire(Context context) {
		if (context == null) {
			return;
		}
		// Stored on every call, even when already held, so later callbacks use the newest
		// application context; release keeps it.
		appContext = context.getApplicationContext();
		// Post-increment: only the call that finds the count at zero goes on to register
		// listeners.
		if (holders++ > 0) {
			return;
		}
		AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (audioManager != null) {
				modeListener = new AudioModeListener();
				audioManager.addOnModeChangedListener(appContext.getMainExecutor(), modeListener);
			}
		}
		// Without phone-state permission, only the audio-mode listener is set up, and only on API
		// 31 and later.
		if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		telephony = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			// Below API 31, call state comes from the legacy PhoneStateListener. A
			// SecurityException leaves phoneListener null, so release skips unregistering it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
				phoneListener = new PhoneCallStateListener();
				try {
					telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
				} catch (SecurityException e) {
					phoneListener = null;
				}
			}
		}
	}

	/**
	 * Ends the app's call when a regular call takes over the audio; with no active call
	 * it does nothing.
	 */
	public static void endCallIfActive(Context context) {
		// The flag keeps listener callbacks fired while leaving from re-entering
		if ((leaving) || (context == null)) {
			return;
		}
		if (!CallManager.isInCall() && !CallStateManager.hasActiveCall()) {
			return;
		}
		leaving = true;
		try {
			// An in-app call takes precedence, and finishIncomingCall runs only when CallManager
			// reports no call.
			if (CallManager.isInCall()) {
				CallManager.leaveCall(context);
			} else if (CallStateManager.hasActiveCall()) {
				CallStateManager.finishIncomingCall();
			}
		} finally {
			leaving = false;
		}
	}

	public static void release() {
		if (holders == 0) {
			return;
		}
		// Listeners stay registered until the count drops back to zero.
		if (--holders > 0) {
			return;
		}
		if ((telephony != null) && (phoneListener != null)) {
			try {
				telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			} catch (Exception ignored) {
			}
		}
		phoneListener = null;
		telephony = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if ((modeListener != null) && (appContext != null)) {
				AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null) {
					try {
						audioManager.removeOnModeChangedListener(modeListener);
					} catch (Exception ignored) {
					}
				}
			}
		}
		modeListener = null;
	}
}
