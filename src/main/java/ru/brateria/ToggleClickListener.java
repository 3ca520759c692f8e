package ru.brateria;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * Click handler that passes the button, the shared state array, image, attachment and callback on
 * to loadThumbnail.
 */
public final class ToggleClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Button button;
    /**
     * One-element array shared with the caller, so changes made through it stay visible across
     * clicks.
     */
    public final boolean[] state;
    public final ImageView imageView;
    public final JSONObject attachment;
    public final DownloadCallback callback;

    public ToggleClickListener(MainActivity mainActivity, Button button, boolean[] zArr, ImageView imageView, JSONObject jSONObject, DownloadCallback downloadCallback) {
        this.activity = mainActivity;
        this.button = button;
        this.state = zArr;
        this.imageView = imageView;
        this.attachment = jSONObject;
        this.callback = downloadCallback;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.loadThumbnail(this.activity, this.button, this.state, this.imageView, this.attachment, this.callback);
    }
}
