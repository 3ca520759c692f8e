/*
 * Robolectric tests of the in-app update flow against a local ChatServer that publishes release
 * 920. Opening MainActivity makes its resume fetch version.json, and accepting the prompt
 * downloads the release into the cache. The first test follows the download through to an install
 * intent. The second tampers with the published hash and expects a failure toast with no file left
 * behind. Before starting its own server, each test resets the app's static singletons and the
 * file provider.
 */
package ru.brateria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    final Context context = RuntimeEnvironment.getApplication();
    final byte[] apk = "PK fake update 0.9.20".getBytes();
    /**
     * The path where a finished download is expected, under the updates folder of the cache dir.
     */
    final File update = new File(context.getCacheDir(), "updates/update.apk");
    ChatServer server;

    @Before
    public void startServer() throws Exception {
        AppHarness.resetAppSingletons();
        FilesScreenTest.freshFileProvider();
        server = new ChatServer().start(0);
        System.setProperty("brateria.servers", server.url());
        // Newer than the installed 919.
        server.publishRelease(920, "0.9.20", "Исправления", apk);
        // Lets the shadow package manager report that installs may be requested, so the flow can
        // go on to the installer.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Polls for up to 10 s, running the main looper's posted work and sleeping so the downloads
     * can move on. On timeout it returns silently, so callers assert the condition again
     * afterwards.
     */
    static void await(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Opens the app, whose resume checks version.json, and accepts the update prompt. */
    void acceptOfferedUpdate() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The prompt appears only after the resume's network check answers, so the test polls for
        // it.
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        // The dialog title must name the offered version, 0.9.20.
        assertTrue(((TextView) prompt.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString().contains("0.9.20"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newerReleaseIsOfferedAndDownloaded() throws Exception {
        acceptOfferedUpdate();
        await(() -> update.length() == apk.length);
        // A matching length alone doesn't prove the contents, hence the byte-by-byte comparison.
        assertArrayEquals(apk, Files.readAllBytes(update.toPath()));
        // The file is handed to the package installer through the FileProvider.
        Intent[] install = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so the loop skips other
        // activities until an ACTION_VIEW one comes out. The one-slot array keeps that intent for
        // the asserts, since a lambda can't assign a local.
        await(() -> (install[0] = shadowOf((Application) context).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // A content URI, not a file path, is what the FileProvider hands out.
        assertEquals("content", install[0].getData().getScheme());
    }

    @Test
    public void fileWhoseSha256DiffersIsRefused() throws Exception {
        // Every request is still answered by the server's own dispatcher; only the version.json
        // response is altered.
        server.web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                MockResponse response = server.dispatch(request);
                // The regex swaps the first two characters of the sha256 value for "zz", which
                // aren't hex, so no downloaded bytes can match the hash.
                if (!request.getPath().equals("/downloads/version.json")) return response;
                // The release names a hash of other bytes than the file it serves.
                return response.setBody(response.getBody().readUtf8().replaceAll("\"sha256\":\"..", "\"sha256\":\"zz"));
            }
        });
        acceptOfferedUpdate();
        await(() -> "Не удалось скачать обновление".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Не удалось скачать обновление", ShadowToast.getTextOfLatestToast());
        assertFalse(update.exists());
        // Neither the final file nor its .tmp partner may remain after a hash mismatch.
        assertFalse(new File(context.getCacheDir(), "updates/update.apk.tmp").exists());
    }
}
