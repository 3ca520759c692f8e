/*
 * Routes taps from many MainActivity buttons through one click listener. The action code fixed at
 * construction picks which activity method runs on each click. Most codes call straight into the
 * activity. A few catch failures and show a short message instead, and two hand off to the system:
 * the image picker and the camera permission request.
 */
package ru.brateria;

import android.content.Intent;
import android.os.Build;
import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public ActionClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        // Codes 0 to 14 each map to an activity call; any other value, negative ones included,
        // falls to the default branch and saves the display name.
        switch (this.action) {
            case 0:
                MainActivity.applyCurrentGroup(mainActivity);
                return;
            case 1:
                mainActivity.restoreCachedGroups();
                return;
            case 2:
                MainActivity.joinByInvite(mainActivity);
                return;
            case 3:
                mainActivity.showSettings();
                return;
            case 4:
                mainActivity.openNotificationSettings();
                return;
            case 5:
                // If the system settings screen cannot be opened, the exception is swallowed and
                // the user is told that system settings are unavailable.
                try {
                    mainActivity.openAppSettings();
                    return;
                } catch (Exception e) {
                    mainActivity.showMessage("Системные настройки недоступны");
                    return;
                }
            case 6:
                // The service is stopped before startBackgroundService runs, and the user is then
                // told that background checking was restarted.
                mainActivity.stopService(new Intent(mainActivity, BackgroundService.class));
                mainActivity.startBackgroundService();
                mainActivity.showMessage("Фоновая проверка перезапущена");
                return;
            case 7:
                mainActivity.moveGroupSearch(-1);
                return;
            case 8:
                mainActivity.moveGroupSearch(1);
                return;
            case 9:
                mainActivity.closeGroupSearch();
                return;
            case 10:
                // Action 10 does the same as action 9, just as action 11 does the same as action
                // 3.
                mainActivity.closeGroupSearch();
                return;
            case 11:
                mainActivity.showSettings();
                return;
            case 12:
                try {
                    Intent intent;
                    // API 33 and up use the system photo picker action. Older versions use
                    // GET_CONTENT limited to openable images.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent = new Intent("android.provider.action.PICK_IMAGES");
                    } else {
                        intent = new Intent("android.intent.action.GET_CONTENT");
                        intent.addCategory("android.intent.category.OPENABLE");
                        intent.setType("image/*");
                    }
                    // The chosen image comes back through onActivityResult tagged with
                    // REQUEST_PICK_AVATAR.
                    mainActivity.startActivityForResult(intent, MainActivity.REQUEST_PICK_AVATAR);
                    return;
                } catch (Exception e) {
                    // Reached when no app can handle the picker intent; the user is told that
                    // image selection is unavailable.
                    mainActivity.showMessage("Выбор изображения недоступен");
                    return;
                }
            case 13:
                // A result of 0 is PERMISSION_GRANTED; without it the permission is requested and
                // this click ends without opening the camera.
                if (mainActivity.checkSelfPermission("android.permission.CAMERA")
                        != 0) {
                    mainActivity.requestPermissions(
                            new String[] { "android.permission.CAMERA" }, 78);
                    return;
                } else {
                    mainActivity.launchCamera();
                    return;
                }
            case 14:
                // The task runs on its own thread, off the UI thread.
                new Thread(new MainActivityTask(mainActivity, 8)).start();
                return;
            default:
                MainActivity.saveDisplayName(mainActivity);
                return;
        }
    }
}
