package ru.brateria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    final Context context = RuntimeEnvironment.getApplication();
    final byte[] apk = "PK fake update 0.9.20".getBytes();
    ChatServer server;

    @Before
    public void startServer() throws Exception {
        PushServiceTest.resetAppSingletons();
        server = new ChatServer().start(0);
        System.setProperty("brateria.servers", server.url());
        server.publishRelease(920, "0.9.20", "Исправления", apk);
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("brateria.servers");
        server.stop();
    }

    @Test
    public void newerReleaseIsDownloadedAndAFileWithAnotherSha256IsRefused() throws Exception {
        BrateRiaClient api = new BrateRiaClient(context);
        JSONObject release = new JSONObject(api.executeRequest("GET", "/downloads/version.json", null, false, false));
        int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        assertTrue(release.getInt("version_code") > installed);
        String url = api.getActiveServer() + release.getString("download_url");

        File file = AppUpdater.downloadUpdate(context, url, release.getString("sha256").toUpperCase());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        file.delete();
        try {
            AppUpdater.downloadUpdate(context, url, "00" + release.getString("sha256").substring(2));
            fail("a file whose sha256 differs must be refused");
        } catch (java.io.IOException expected) {
            assertEquals("update_sha256_mismatch", expected.getMessage());
        }
        assertFalse(file.exists());
        assertEquals(0, file.getParentFile().listFiles().length);
    }
}
