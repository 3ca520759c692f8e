package ru.brateria;

import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

public final class MainClickListener implements View.OnClickListener
{
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int action)
    {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        MainActivity activity = this.activity;

        switch (this.action)
        {
            case 0: MainActivity.refreshActiveCall(activity); break;
            case 1: activity.showMembers(); break;
            case 2: MainActivity.sendComposedMessage(activity); break;
            case 3: MainActivity.clearCurrentGroup(activity); break;
            case 4: MainActivity.startCall(activity); break;
            case 5: MainActivity.openChatSearch(activity); break;
            case 6:
            {
                if (view != null)
                {
                    view.post(new ViewActionRunnable(activity, view, 2));
                }
                break;
            }
            case 7: activity.clearReplyContext(); break;
            case 8:
            {
                try
                {
                    Intent intent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    {
                        intent = new Intent("android.provider.action.PICK_IMAGES");
                        intent.putExtra("android.provider.extra.PICK_IMAGES_MAX", Math.min(20, MediaStore.getPickImagesMaxLimit()));
                    }
                    else
                    {
                        intent = new Intent("android.intent.action.GET_CONTENT");
                        intent.addCategory("android.intent.category.OPENABLE");
                        intent.setType("*/*");
                        intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"image/*", "video/*"});
                        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                    }
                    activity.startActivityForResult(intent, MainActivity.REQUEST_PICK_FILE);
                }
                catch (Exception ex)
                {
                    activity.openFilePicker();
                }
                break;
            }
            case 9: MainActivity.onTitleTapped(activity); break;
            case 10: MainActivity.openGroupSearch(activity); break;
            case 11: activity.showSettings(); break;
            case 12: activity.showJoinScreen(); break;
            case 13: activity.closeChatSearch(); break;
            case 14: activity.closeChatSearch(); break;
            case 15: activity.moveChatSearch(-1); break;
            case 16: activity.moveChatSearch(1); break;
            case 17: MainActivity.submitLogin(activity); break;
            case 18: activity.restoreCachedGroups(); break;
            case 19: activity.showProfile(); break;
            case 20: MainActivity.showThemePicker(activity); break;
            case 21: activity.showBackgroundSettings(); break;
            case 22: activity.showCacheSettings(); break;
            case 23: activity.showDebugScreen(); break;
            case 24:
            {
                new Thread(new MainActivityTask(activity, 2)).start();
                break;
            }
            case 25: activity.showSettings(); break;
            case 26: MainActivity.sendDiagnosticsReport(activity); break;
            case 27: MainActivity.clearDebugLogs(activity); break;
            case 28: activity.showSettings(); break;
            default: MainActivity.clearMediaCache(activity); break;
        }
    }
}
