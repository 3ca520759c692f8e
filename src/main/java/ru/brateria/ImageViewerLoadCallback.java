/*
 * Hides the image viewer's progress bar when loading ends; on error it also finishes the viewer
 * activity, closing it instead of showing a message.
 */
package ru.brateria;

import android.view.View;
import android.widget.ProgressBar;

public final class ImageViewerLoadCallback implements LoadCallback {
	final ImageViewerActivity activity;
	final ProgressBar progressBar;

	public ImageViewerLoadCallback(ImageViewerActivity activity, ProgressBar progressBar) {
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
		this.activity.finish();
	}
}
