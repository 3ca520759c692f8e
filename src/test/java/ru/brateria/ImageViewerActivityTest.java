package ru.brateria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The image viewer opening a message's attachment from the chat server stand-in.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerActivityTest {
    @Rule public final AppHarness app = new AppHarness();

    ImageViewerActivity open(String group, JSONObject attachment) {
        // The viewer takes the attachment as its JSON string, exactly as the upload returned it.
        Intent intent = new Intent(app.context, ImageViewerActivity.class).putExtra("group_id", group)
                .putExtra("attachment", attachment.toString());
        return Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
    }

    @Test
    public void opensTheAttachmentFullSize() throws Exception {
        String group = app.server.createGroup("Семья");
        app.signIn("Аня", group);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // 300 by 200 px, so the shown bitmap's size can be told apart from a scaled-down copy.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The progress callback is left empty; the test needs only the attachment JSON the upload
        // returns.
        JSONObject attachment = app.client.uploadFile(group, new ByteArrayInputStream(png.toByteArray()), "photo.png",
                "image/png", png.size(), (sent, total) -> { });
        ImageViewerActivity viewer = open(group, attachment);
        ViewGroup root = viewer.findViewById(android.R.id.content);
        // The viewer's layout holds the image as its first child and the progress view as its
        // second.
        View progress = ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        // The progress view hides once loading ends, so the drawable can be read after that.
        AppHarness.await(() -> progress.getVisibility() == View.GONE);
        Bitmap shown = ((BitmapDrawable) ((ImageView) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getDrawable()).getBitmap();
        // The image is shown full size, 300 by 200, not as a smaller copy.
        assertEquals(300, shown.getWidth());
        assertEquals(200, shown.getHeight());
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void closesWhenTheAttachmentCannotBeLoaded() throws Exception {
        String group = app.server.createGroup("Семья");
        app.signIn("Аня", group);
        // An attachment id the server does not know cannot be loaded.
        ImageViewerActivity viewer = open(group, new JSONObject().put("id", "missing"));
        AppHarness.await(viewer::isFinishing);
    }
}
