/*
 * Load callback for a thumbnail. Success hides the download button, and failure shows and enables
 * it. Both outcomes report to MainActivity with the same epoch and array.
 */
package ru.brateria;

import android.view.View;
import android.widget.Button;

public final class DownloadCallback implements LoadCallback {
    final MainActivity activity;
    final Button download;
    final int epoch;
    final boolean[] thumbnailSettled;

    public DownloadCallback(
            MainActivity activity,
            Button download,
            int epoch,
            boolean[] thumbnailSettled
    ) {
        this.activity = activity;
        this.download = download;
        this.epoch = epoch;
        this.thumbnailSettled = thumbnailSettled;
    }

    @Override
    public final void onLoaded() {
        download.setVisibility(View.GONE);

        // Called on success as on error, with the epoch and array passed through unchanged.
        MainActivity.onThumbnailLoaded(activity, epoch, thumbnailSettled);
    }

    @Override
    public final void onError(Exception e) {
        // The download button becomes usable again after a failed load.
        download.setVisibility(View.VISIBLE);
        download.setEnabled(true);

        MainActivity.onThumbnailLoaded(activity, epoch, thumbnailSettled);
    }
}
