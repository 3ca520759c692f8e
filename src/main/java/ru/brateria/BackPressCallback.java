/*
 * Enabled at construction; a back press that MainActivity does not consume sends the task to the
 * background instead of finishing it.
 */
package ru.brateria;

import androidx.activity.OnBackPressedCallback;

public final class BackPressCallback extends OnBackPressedCallback {
	final MainActivity activity;

	public BackPressCallback(MainActivity activity) {
		super(true);
		this.activity = activity;
	}

	@Override
	public final void handleOnBackPressed() {
		if (!MainActivity.handleBackPressed(this.activity)) {
			this.activity.moveTaskToBack(true);
		}
	}
}
