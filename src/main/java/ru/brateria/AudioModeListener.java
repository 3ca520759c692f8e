/*
 * Forwards audio mode changes to CallModeMonitor, which acts only on MODE_IN_CALL.
 */
package ru.brateria;

import android.media.AudioManager;

public final class AudioModeListener implements AudioManager.OnModeChangedListener {
	@Override
	public final void onModeChanged(int mode) {
		CallModeMonitor.onAudioModeChanged(mode);
	}
}
