package ru.brateria;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the update file named by version.json into cache/updates, checks its sha256 and hands
 * it to the package installer through the FileProvider.
 */
public final class AppUpdater {
    private AppUpdater() {
    }

    /**
     * An empty sha256 skips the check; a mismatch deletes the file and throws.
     */
    public static File downloadUpdate(Context context, String url, String sha256) throws Exception {
        File dir = new File(context.getCacheDir(), "updates");
        if (!dir.exists()) dir.mkdirs();
        File apk = new File(dir, "update.apk");
        File tmp = new File(dir, "update.apk.tmp");
        OkHttpClient http = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .dns(BrateRiaClient.Companion::resolveAddresses)
                .build();
        Request request = new Request.Builder().url(url).header("User-Agent", BrateRiaClient.USER_AGENT).build();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("update_download_failed: " + response.code());
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        if (sha256 != null && !sha256.trim().isEmpty() && !sha256.trim().equalsIgnoreCase(hex.toString())) {
            tmp.delete();
            throw new IOException("update_sha256_mismatch");
        }
        if (!tmp.renameTo(apk)) {
            tmp.delete();
            throw new IOException("update_save_failed");
        }
        return apk;
    }

    public static void installApk(Context context, File apk) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
