/*
 * Activity that builds its layout in code: a black frame holding a PinchZoomImageView and a
 * centered spinner. It reads a group id and an attachment JSON string from the intent and asks
 * MediaCache to load the full image into the view, passing a callback that holds the activity and
 * the spinner. Missing extras, or any exception while parsing the JSON or starting the load, close
 * the activity.
 */
package ru.brateria;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * Fullscreen pinch-zoomable image viewer.
 */
public class ImageViewerActivity extends AppCompatActivity {
    private PinchZoomImageView image;

    @Override
    public final void onBackPressed() {
        // Back only finishes; the superclass handling is not called.
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        image = new PinchZoomImageView(this);
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final ProgressBar progress = new ProgressBar(this);
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        setContentView(root);

        String groupId = getIntent().getStringExtra("group_id");
        String attachmentJson = getIntent().getStringExtra("attachment");
        // Both extras are needed to locate the image; the layout is already set, but without
        // either extra the activity closes.
        if (groupId == null || attachmentJson == null) {
            finish();
            return;
        }

        try {
            JSONObject att = new JSONObject(attachmentJson);
            new MediaCache(this, new BrateRiaClient(this))
                    .bindFullImage(image, groupId, att, new ImageViewerLoadCallback(this, progress));
        } catch (Exception e) {
            finish();
        }
    }
}
