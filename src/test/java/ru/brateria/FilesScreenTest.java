package ru.brateria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

// Files in a chat against the chat server stand-in: picked or shared into the app, uploaded,
// shown with a thumbnail, opened in the viewer and saved. Picker answers are files in the app's
// cache, served by its FileProvider.
@RunWith(RobolectricTestRunner.class)
public class FilesScreenTest {
    @Rule public final AppHarness app = new AppHarness();

    /** A file in cacheDir/camera (the FileProvider's path), as the content Uri a picker hands back. */
    static Uri cachedFile(String name, byte[] data) throws Exception {
        // FileProvider keeps its roots in a static map across tests (each with its own cache
        // directory): start it afresh.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication()
                .getPackageManager().resolveContentProvider("ru.brateria.fileprovider", PackageManager.GET_META_DATA));
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "ru.brateria.fileprovider", file);
    }

    static byte[] png() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Answers the picker the activity started last with this Uri. */
    static Intent answer(MainActivity activity, int requestCode, Uri uri) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        return picker.intent;
    }

    /** Clicks the row (the nearest clickable view) that holds the shown text. */
    static void tap(Activity activity, String text) {
        View view = AppHarness.find(activity, text);
        while (view != null && !view.isClickable()) view = (View) view.getParent();
        assertTrue("no shown row \"" + text + "\"", view != null && view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown text that starts with this prefix (null if none). */
    static String textStarting(Activity activity, String prefix) {
        for (String text : AppHarness.texts(activity)) if (text.startsWith(prefix)) return text;
        return null;
    }

    MainActivity openChat() throws Exception {
        app.signIn("Аня", app.server.createGroup("Семья"));
        MainActivity activity = app.launch();
        AppHarness.await(() -> AppHarness.find(activity, "Семья") != null);
        tap(activity, "Семья");
        AppHarness.await(() -> AppHarness.find(activity, "Галерея; долгое нажатие — выбор файла") != null);
        return activity;
    }

    @Test
    public void pickedImageIsUploadedAndShownWithItsThumbnail() throws Exception {
        MainActivity activity = openChat();
        AppHarness.click(activity, "Галерея; долгое нажатие — выбор файла");
        answer(activity, 701, cachedFile("photo.png", png()));
        assertEquals("Выбрано файлов: 1.", textStarting(activity, "Выбрано файлов"));
        AppHarness.click(activity, "Отправить");
        AppHarness.await(() -> textStarting(activity, "Скачать: photo.png") != null);
        assertEquals(null, textStarting(activity, "Выбрано файлов"));
        ImageView preview = (ImageView) AppHarness.find(activity, "Предпросмотр photo.png");
        AppHarness.await(() -> preview.getDrawable() != null);
    }

    @Test
    public void filesSharedIntoTheAppWaitInTheComposer() throws Exception {
        app.signIn("Аня", app.server.createGroup("Семья"));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        cachedFile("a.txt", new byte[] {1}), cachedFile("b.txt", new byte[] {2, 3}))));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        // The only group opens by itself, with both files waiting to be sent.
        AppHarness.await(() -> textStarting(activity, "Выбрано файлов") != null);
        assertEquals("Выбрано файлов: 2.", textStarting(activity, "Выбрано файлов"));
        assertNotNull(AppHarness.find(activity, "b.txt · 2 Б"));
    }

    @Test
    public void imageOpensInTheZoomingViewerAndIsSavedWhereThePickerPoints() throws Exception {
        MainActivity activity = openChat();
        byte[] image = png();
        AppHarness.click(activity, "Галерея; долгое нажатие — выбор файла");
        answer(activity, 701, cachedFile("photo.png", image));
        AppHarness.click(activity, "Отправить");
        AppHarness.await(() -> textStarting(activity, "Скачать: photo.png") != null);
        AppHarness.click(activity, "Предпросмотр photo.png");
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        PinchZoomImageView zoom = (PinchZoomImageView) ((ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        AppHarness.await(() -> zoom.getDrawable() != null);
        float fit = PinchZoomImageView.getScale(zoom);
        long t = SystemClock.uptimeMillis();
        for (long at : new long[] {t, t + 120}) {
            zoom.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 20, 20, 0));
            zoom.dispatchTouchEvent(MotionEvent.obtain(at, at + 30, MotionEvent.ACTION_UP, 20, 20, 0));
        }
        // A double tap zooms in from the fitted scale.
        assertEquals(fit * 2.5f, PinchZoomImageView.getScale(zoom), 0.01f);

        tap(activity, textStarting(activity, "Скачать: photo.png"));
        File saved = new File(new File(activity.getCacheDir(), "camera"), "saved.png");
        assertEquals("photo.png", answer(activity, 703, cachedFile("saved.png", new byte[0])).getStringExtra(Intent.EXTRA_TITLE));
        AppHarness.await(() -> saved.length() > 0);
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
    }

    // Names go into a multipart header (quotes and line breaks out) and onto the screen and into
    // saved files (no path separators or control characters, no bare dots, at most 120 chars).
    @Test
    public void fileNamesAreSanitized() {
        assertEquals("a_b_c_.txt", BrateRiaClient.Companion.sanitizeFileName("a\"b\rc\n.txt"));
        assertEquals("file", BrateRiaClient.Companion.sanitizeFileName(null));
        assertEquals("file", BrateRiaClient.Companion.sanitizeFileName(""));
        assertEquals(".._.._etc_passwd", MainActivity.sanitizeFileName(" ../..\\etc/passwd "));
        assertEquals("a_b", MainActivity.sanitizeFileName("a\tb"));
        assertEquals("file", MainActivity.sanitizeFileName(".."));
        assertEquals("file", MainActivity.sanitizeFileName("   "));
        assertEquals(120, MainActivity.sanitizeFileName("x".repeat(200)).length());
    }
}
