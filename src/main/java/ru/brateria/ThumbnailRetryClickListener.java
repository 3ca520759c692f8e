/*
 * Click listener for a thumbnail's retry button that repeats the thumbnail load with exactly the
 * arguments it was built with. It holds the same button, failure-flag array, image view,
 * attachment and callback as the first attempt.
 */
package ru.brateria;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * Retry button of a thumbnail: passes the button, the shared failure flag, image, attachment and
 * callback on to loadThumbnail.
 */
public final class ThumbnailRetryClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Button button;
    /**
     * An array, so a write through it by loadThumbnail is seen by every holder of the same array.
     */
    public final boolean[] failure;
    public final ImageView imageView;
    public final JSONObject attachment;
    public final DownloadCallback callback;

    public ThumbnailRetryClickListener(MainActivity activity, Button button, boolean[] failure, ImageView imageView, JSONObject attachment, DownloadCallback callback) {
        this.activity = activity;
        this.button = button;
        this.failure = failure;
        this.imageView = imageView;
        this.attachment = attachment;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // Each click starts a new load with this same button and flag array.
        MainActivity.loadThumbnail(this.activity, this.button, this.failure, this.imageView, this.attachment, this.callback);
    }
}
