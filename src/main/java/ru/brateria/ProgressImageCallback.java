/*
 * Hides the chat's image progress bar once loading ends; on error it also shows "could not open
 * image" followed by the description MainActivity.describeException builds.
 */
package ru.brateria;

import android.view.View;
import android.widget.ProgressBar;

public final class ProgressImageCallback implements LoadCallback {
	final MainActivity activity;
	final ProgressBar progressBar;

	public ProgressImageCallback(MainActivity activity, ProgressBar progressBar) {
		this.activity = activity;
		this.progressBar = progressBar;
	}
	@Override
	public final void onLoaded() {
		this.progressBar.setVisibility(View.GONE);
	}
	@Override
	public final void onError(Exception error) {
		this.progressBar.setVisibility(View.GONE);
		MainActivity owner = this.activity;
		owner.showMessage("Не удалось открыть изображение: " + MainActivity.describeException(error));
	}
}
