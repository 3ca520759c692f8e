package ru.brateria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

// Files in a chat against the chat server stand-in: picked or shared into the app, uploaded (or
// the upload cancelled), shown with a thumbnail, opened in the viewer and saved. Picker answers are files in the app's
// cache, served by its FileProvider.
@RunWith(RobolectricTestRunner.class)
public class FilesScreenTest {
    @Rule public final AppHarness app = new AppHarness();

    /** A file in cacheDir/camera (the FileProvider's path), as the content Uri a picker hands back. */
    static Uri cachedFile(String name, byte[] data) throws Exception {
        // Reset first, so the provider's roots are built from this test's cache directory and the
        // Uri below resolves to the file written here.
        freshFileProvider();
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera");
        // The directory may already exist from an earlier call in the same test; mkdirs then just
        // returns false.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // The authority must match the one the provider is resolved by in freshFileProvider, or
        // getUriForFile finds no roots for it.
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "ru.brateria.fileprovider", file);
    }

    /** FileProvider keeps its roots in a static map across tests (each with its own cache directory): starts it afresh. */
    static void freshFileProvider() throws Exception {
        // Reaches FileProvider's private static root cache by reflection; clearing it makes the
        // next lookup read the roots again against the current application.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // GET_META_DATA is needed so the created provider sees the path configuration attached to
        // its manifest entry.
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication()
                .getPackageManager().resolveContentProvider("ru.brateria.fileprovider", PackageManager.GET_META_DATA));
    }

    static byte[] png() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A blank 40 by 30 bitmap; PNG is lossless, so the quality argument has no effect and the
        // bytes decode back to the same image.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Answers the picker the activity started last with this Uri. */
    static Intent answer(MainActivity activity, int requestCode, Uri uri) {
        // Pops the picker intent, so each answer consumes one started picker and two picks in one
        // test need two calls.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The activity handles the result through work posted to the main looper; idling runs it
        // before the test checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so a caller can inspect what the app asked the picker for, such as the
        // suggested title when saving.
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
        // Returns the first match in the order AppHarness.texts lists them, so with two matching
        // texts only the earlier one is seen.
        for (String text : AppHarness.texts(activity)) if (text.startsWith(prefix)) return text;
        return null;
    }

    /** A touch of fingers at these x positions (y 200). */
    static MotionEvent touch(long time, int action, float... xs) {
        // Pointer ids are the array indexes, so a second finger at index 1 has id 1, as
        // ACTION_POINTER_DOWN with index 1 expects.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            at[i].y = 200;
        }
        // Down time and event time are both set to time; pressure and size 1, no meta state or
        // buttons, and the touchscreen source so the view treats these as finger touches.
        return MotionEvent.obtain(time, time, action, xs.length, fingers, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    MainActivity openChat() throws Exception {
        // Signing in with a single group means the group list holds just that row to tap.
        app.signIn("Аня", app.server.createGroup("Семья"));
        MainActivity activity = app.launch();
        AppHarness.await(() -> AppHarness.find(activity, "Семья") != null);
        tap(activity, "Семья");
        // The composer's gallery button appearing is how the test knows the chat itself has
        // opened.
        AppHarness.await(() -> AppHarness.find(activity, "Галерея; долгое нажатие — выбор файла") != null);
        return activity;
    }

    @Test
    public void pickedImageIsUploadedAndShownWithItsThumbnail() throws Exception {
        MainActivity activity = openChat();
        AppHarness.click(activity, "Галерея; долгое нажатие — выбор файла");
        answer(activity, 701, cachedFile("photo.png", png()));
        // The picked file waits in the composer until Отправить is pressed, and the counter shows
        // how many are waiting.
        assertEquals("Выбрано файлов: 1.", textStarting(activity, "Выбрано файлов"));
        AppHarness.click(activity, "Отправить");
        AppHarness.await(() -> textStarting(activity, "Скачать: photo.png") != null);
        // After a successful send the waiting-files counter is gone, so the composer was cleared.
        assertEquals(null, textStarting(activity, "Выбрано файлов"));
        ImageView preview = (ImageView) AppHarness.find(activity, "Предпросмотр photo.png");
        // The thumbnail loads after the message is shown, so its drawable is awaited rather than
        // asserted at once.
        AppHarness.await(() -> preview.getDrawable() != null);
    }

    /** Files whose reading waits until the test lets it go, so the test can act mid-upload. */
    public static final class HeldFiles extends ContentProvider {
        /**
         * opened tells the test that an upload has begun reading; released is counted down by the
         * test to let the read go on.
         */
        final CountDownLatch opened = new CountDownLatch(1), released = new CountDownLatch(1);

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            opened.countDown();
            try {
                // The await result is ignored: after 20 seconds without a release the read goes on
                // anyway.
                released.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupted wait is reported as a missing file, so the upload fails instead
                // of hanging.
                throw new FileNotFoundException();
            }
            // Whatever the Uri, the bytes come from cacheDir/held, which sendHeldFile fills before
            // the pick.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "held"), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // The name is the Uri's last path segment, big.bin for the Uri used below, and the
            // size 40000 matches the held file's length.
            cursor.addRow(new Object[] {uri.getLastPathSegment(), 40000});
            return cursor;
        }

        /**
         * The remaining operations are stubs: the app only reads and queries this provider.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Picks big.bin from HeldFiles and sends it; returns once its upload has started reading. */
    static HeldFiles sendHeldFile(MainActivity activity) throws Exception {
        // 40000 zero bytes, the same size query() reports, so the declared and actual lengths
        // agree.
        Files.write(new File(activity.getCacheDir(), "held").toPath(), new byte[40000]);
        // Registered under the authority the Uri below names, so resolving that Uri reaches this
        // instance and its latches.
        HeldFiles held = Robolectric.buildContentProvider(HeldFiles.class).create("ru.brateria.test.held").get();
        AppHarness.click(activity, "Галерея; долгое нажатие — выбор файла");
        answer(activity, 701, Uri.parse("content://ru.brateria.test.held/big.bin"));
        AppHarness.click(activity, "Отправить");
        // Once opened has counted down, the upload is inside openFile and stays blocked until the
        // test releases it.
        assertTrue(held.opened.await(20, TimeUnit.SECONDS));
        return held;
    }

    @Test
    public void removingTheFileCancelsItsUpload() throws Exception {
        MainActivity activity = openChat();
        HeldFiles held = sendHeldFile(activity);
        ArrayList<View> remove = new ArrayList<>();
        // The remove button has no text, only a content description, so it is found by that rather
        // than through AppHarness.find.
        activity.getWindow().getDecorView().findViewsWithText(remove, "Убрать файл big.bin", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(remove.get(0).performClick());
        // Released only after the removal, so the upload resumes knowing it was cancelled.
        held.released.countDown();
        // Cancelling is reported in the composer, and no download row means nothing reached the
        // chat.
        AppHarness.await(() -> textStarting(activity, "Вложения не отправлены") != null);
        assertEquals(null, textStarting(activity, "Скачать: big.bin"));
    }

    @Test
    public void fileSentBeforeOpeningAnotherChatStaysInItsOwnGroup() throws Exception {
        MainActivity activity = openChat();
        // At this point the user belongs to one group only, so the first group in the server's
        // list is the family chat.
        String family = new JSONArray(app.client.executeRequest("GET", "/api/v1/groups", null, false, false)).getJSONObject(0).getString("id");
        String work = app.server.createGroup("Работа");
        // Joins the second group through the client directly, so the switch below has a chat to go
        // to without touching the screen.
        app.client.executeRequest("POST", "/api/v1/groups/join", new JSONObject().put("token", app.server.createInvite(work, 1)).toString(), false, false);
        HeldFiles held = sendHeldFile(activity);
        // Switches chats while the upload of the held file is still blocked.
        activity.openChat(work, "Работа");
        held.released.countDown();
        // The message arrives in the group it was sent from, with its one attachment, even though
        // another chat is open by then.
        AppHarness.await(() -> messages(family).length() == 1);
        assertEquals(1, messages(family).getJSONObject(0).getJSONArray("attachments").length());
        assertEquals(0, messages(work).length());
    }

    JSONArray messages(String group) throws Exception {
        return new JSONArray(app.client.executeRequest("GET", "/api/v1/groups/" + group + "/messages", null, false, false));
    }

    @Test
    public void filesSharedIntoTheAppWaitInTheComposer() throws Exception {
        app.signIn("Аня", app.server.createGroup("Семья"));
        // Two files shared together, as a share sheet hands them in one ACTION_SEND_MULTIPLE
        // intent.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        cachedFile("a.txt", new byte[] {1}), cachedFile("b.txt", new byte[] {2, 3}))));
        // The activity is built with the share intent itself rather than launched through the
        // harness, so it starts from the share.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        // The only group opens by itself, with both files waiting to be sent.
        AppHarness.await(() -> textStarting(activity, "Выбрано файлов") != null);
        assertEquals("Выбрано файлов: 2.", textStarting(activity, "Выбрано файлов"));
        // The waiting file's row shows its name and its size, 2 bytes here.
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
        // Taken once the image is shown, so the expected scales below are expressed as multiples
        // of this fitted scale.
        float fit = PinchZoomImageView.getScale(zoom);
        long t = SystemClock.uptimeMillis();
        // Two taps 120 ms apart at the same point, each held 30 ms, make a double tap.
        for (long at : new long[] {t, t + 120}) {
            zoom.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 20, 20, 0));
            zoom.dispatchTouchEvent(MotionEvent.obtain(at, at + 30, MotionEvent.ACTION_UP, 20, 20, 0));
        }
        // A double tap zooms in from the fitted scale; pinching two fingers from 250 to 200 px
        // apart zooms out by 0.8.
        assertEquals(fit * 2.5f, PinchZoomImageView.getScale(zoom), 0.01f);
        // Two seconds later, so the pinch that follows is not read as part of the double tap.
        t += 2000;
        zoom.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 10));
        // The second finger goes down at pointer index 1, 300 px right of the first; each move
        // then brings both fingers 25 px closer.
        zoom.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 310));
        zoom.dispatchTouchEvent(touch(t + 20, MotionEvent.ACTION_MOVE, 35, 285));
        zoom.dispatchTouchEvent(touch(t + 40, MotionEvent.ACTION_MOVE, 60, 260));
        // A wider tolerance than for the double tap, since this scale comes from the gesture's
        // measured finger distances.
        assertEquals(fit * 2f, PinchZoomImageView.getScale(zoom), 0.05f);

        // Tapping the download row starts the save picker, which answer() meets with request code
        // 703.
        tap(activity, textStarting(activity, "Скачать: photo.png"));
        File saved = new File(new File(activity.getCacheDir(), "camera"), "saved.png");
        // The save picker suggests the attachment's own name; the answer points at an empty cached
        // file that the app then writes into.
        assertEquals("photo.png", answer(activity, 703, cachedFile("saved.png", new byte[0])).getStringExtra(Intent.EXTRA_TITLE));
        // The download is written after the answer, so the test waits for the file to become
        // non-empty.
        AppHarness.await(() -> saved.length() > 0);
        // The saved bytes must equal the uploaded PNG exactly.
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
    }

    // Names go into a multipart header (quotes and line breaks out) and onto the screen and into
    // saved files (no path separators or control characters, no bare dots, at most 120 chars).
    @Test
    public void fileNamesAreSanitized() {
        // A quote, a carriage return and a line feed each become an underscore; the extension
        // stays.
        assertEquals("a_b_c_.txt", BrateRiaClient.Companion.sanitizeFileName("a\"b\rc\n.txt"));
        // Null and empty names both fall back to file.
        assertEquals("file", BrateRiaClient.Companion.sanitizeFileName(null));
        assertEquals("file", BrateRiaClient.Companion.sanitizeFileName(""));
        // Surrounding spaces are trimmed and both slash kinds become underscores, while dots
        // inside the name are kept.
        assertEquals(".._.._etc_passwd", MainActivity.sanitizeFileName(" ../..\\etc/passwd "));
        assertEquals("a_b", MainActivity.sanitizeFileName("a\tb"));
        // A name made only of dots, or only of spaces below, falls back to file.
        assertEquals("file", MainActivity.sanitizeFileName(".."));
        assertEquals("file", MainActivity.sanitizeFileName("   "));
        // A 200-character name is cut to 120.
        assertEquals(120, MainActivity.sanitizeFileName("x".repeat(200)).length());
    }
}
