package ru.brateria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The settings and profile screens against the chat server stand-in, opened from the group list.
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Rule public final AppHarness app = new AppHarness();

    MainActivity openSettings() throws Exception {
        app.signIn("Аня", app.server.createGroup("Семья"));
        MainActivity activity = app.launch();
        AppHarness.await(() -> AppHarness.find(activity, "Семья") != null);
        AppHarness.click(activity, "Настройки");
        return activity;
    }

    JSONObject me() throws Exception {
        return new JSONObject(app.client.executeRequest("GET", "/api/v1/me", null, false, false));
    }

    @Test
    public void profileNameAndAvatarAreSavedAndRemoved() throws Exception {
        MainActivity activity = openSettings();
        AppHarness.click(activity, "Профиль");
        AppHarness.await(() -> AppHarness.find(activity, "Аня") instanceof EditText);
        AppHarness.click(activity, "Выбрать аватар");
        FilesScreenTest.answer(activity, 702, FilesScreenTest.cachedFile("me.png", FilesScreenTest.png()));
        AppHarness.await(() -> !me().optString("avatar_id").isEmpty());
        AppHarness.click(activity, "Удалить аватар");
        AppHarness.await(() -> me().optString("avatar_id").isEmpty());
        // The camera writes its photo where the app points it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FilesScreenTest.freshFileProvider();
        AppHarness.click(activity, "Сделать фото");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(FilesScreenTest.png());
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppHarness.await(() -> !me().optString("avatar_id").isEmpty());
        ((EditText) AppHarness.find(activity, "Аня")).setText("Анна");
        AppHarness.click(activity, "Сохранить");
        AppHarness.await(() -> AppHarness.find(activity, "Тема оформления") != null);
        assertEquals("Анна", me().optString("display_name"));
        assertEquals("Профиль сохранён", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void themeIsPickedFromTheList() throws Exception {
        MainActivity activity = openSettings();
        AppHarness.click(activity, "Тема оформления");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.ListView list = first(dialog.getWindow().getDecorView(), android.widget.ListView.class);
        list.performItemClick(list.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dark", activity.getSharedPreferences("brateria", 0).getString("theme", ""));
        try {
            // The app starts again in the dark theme.
            MainActivity again = app.launch();
            assertEquals(Configuration.UI_MODE_NIGHT_YES, again.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        } finally {
            // AppCompat keeps the night mode and the open activities in statics, which outlive
            // this test: later tests start from none, following the system.
            AppHarness.resetAppSingletons();
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    /** The first view of this class in the tree (null if none). */
    static <T> T first(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = first(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void cacheRetentionIsSetAndTheCacheCleared() throws Exception {
        MainActivity activity = openSettings();
        File cached = new File(new File(activity.getCacheDir(), "attachments"), "f1");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        AppHarness.click(activity, "Хранилище и кэш");
        assertNotNull(AppHarness.find(activity, "Хранить медиа: неделя"));
        SeekBar slider = first(activity.getWindow().getDecorView(), SeekBar.class);
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertNotNull(AppHarness.find(activity, "Хранить медиа: месяц"));
        assertEquals(30, activity.getSharedPreferences("brateria", 0).getInt("cache_retention_days", 0));
        AppHarness.click(activity, "Очистить кэш сейчас");
        assertFalse(cached.exists());
        assertEquals("Кэш очищен", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundCheckRestartsAndNotificationSettingsOpen() throws Exception {
        MainActivity activity = openSettings();
        AppHarness.click(activity, "Фоновая работа");
        AppHarness.click(activity, "Перезапустить проверку");
        assertEquals(BackgroundService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.getSharedPreferences("brateria", 0).getBoolean("background_enabled", false));
        AppHarness.click(activity, "Настройки уведомлений");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
    }

    @Test
    public void debugLogsAreShownSentAndCleared() throws Exception {
        MainActivity activity = openSettings();
        ChatDatabase.getInstance(activity).logDebug("error", "outbox: сбой");
        AppHarness.click(activity, "Диагностика");
        assertTrue(AppHarness.texts(activity).get(1).endsWith(" · error · outbox: сбой"));
        AppHarness.click(activity, "Экспортировать отчёт");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent report = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("outbox: сбой"));
        AppHarness.click(activity, "Очистить логи");
        assertEquals(Arrays.asList("Диагностика", "Экспортировать отчёт", "Очистить логи"), AppHarness.texts(activity));
    }

    @Test
    public void logoutEndsTheSessionAndShowsTheSignUpForm() throws Exception {
        MainActivity activity = openSettings();
        AppHarness.click(activity, "Выйти");
        AppHarness.await(() -> AppHarness.find(activity, "Продолжить") != null);
        // Background checking is off and the session gone, on the device and at the server.
        assertEquals(BackgroundService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertFalse(activity.getSharedPreferences("brateria", 0).contains("background_enabled"));
        assertFalse(new BrateRiaClient(activity).hasSession());
        Exception refused = null;
        try {
            me();
        } catch (Exception e) {
            refused = e;
        }
        assertTrue(String.valueOf(refused), refused instanceof AuthRequiredException);
    }
}
