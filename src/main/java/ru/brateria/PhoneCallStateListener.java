/*
 * Ends the app's call when the phone goes off-hook; CallModeMonitor registers it only below API
 * 31.
 */
package ru.brateria;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneCallStateListener extends PhoneStateListener {
	@Override
	public final void onCallStateChanged(int state, String phoneNumber) {
		if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
			CallModeMonitor.endCallIfActive(CallModeMonitor.getAppContext());
		}
	}
}
