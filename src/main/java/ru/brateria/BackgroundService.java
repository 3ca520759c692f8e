package ru.brateria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import util.StringHelper;

public class BackgroundService extends Service
{
    private static final String CHANNEL_SERVICE = "brateria_service";
    private static final int FOREGROUND_ID = 4100;
    private final Handler handler = new Handler();
    private final Runnable poller = new PollingKeepAliveTask(this);
    private final Runnable callWatch = new CallWatchKeepAliveTask(this);
    private SharedPreferences prefs;
    private volatile boolean callWatching;
    private volatile boolean polling;
    private boolean foregroundStarted;

    public final void checkActiveCalls(BrateRiaClient client, JSONArray groups)
    {
        String selfId = this.prefs.getString("user_id", "");

        for (int i = 0; i < groups.length(); ++i)
        {
            JSONObject group = groups.optJSONObject(i);
            if (group == null) continue;
            String activeCallId = group.optString("active_call_id", "");
            if (activeCallId.isEmpty()) continue;

            String groupId = group.optString("id");
            String groupName = group.optString("name", "Чат");
            if (groupId.isEmpty()) continue;

            try
            {
                String callsJson = client.executeRequest("GET", "/api/v1/groups/" + groupId + "/calls", null, false, false);
                JSONObject root = BrateRiaClient.parseJsonObject(callsJson);
                JSONObject call = CallPayloadParser.getCallObject(root);
                if (CallPayloadParser.isBlankValue(callsJson) || call == null || "ended".equals(call.optString("status")))
                    continue;

                String callId = call.optString("id", activeCallId);
                if (callId.isEmpty()) continue;

                String initiatorId = call.optString("initiator_id", "");
                if (!selfId.isEmpty() && selfId.equals(initiatorId))
                {
                    CallService.saveCallInitiator(this, groupId, callId);
                    continue;
                }

                CallService.handleParticipantUpdate(this, groupId, callId, selfId, CallPayloadParser.getParticipants(root));

                String shownCallKey = "background_active_call_" + groupId;
                String previouslyShownCallId = this.prefs.getString(shownCallKey, "");
                if (!callId.equals(previouslyShownCallId) && CallService.shouldShowIncomingCall(this, groupId, callId))
                {
                    CallService.showIncomingCall(this, groupId, callId, groupName);
                    this.prefs.edit().putString(shownCallKey, callId).apply();
                }
            }
            catch (Exception ignored)
            {
            }
        }
    }

    public static Handler getHandler(BackgroundService service)
    {
        return service.handler;
    }

    public static int notificationId(String groupId, boolean call)
    {
        int base = call ? 500000 : 10000;
        return base + ((groupId.hashCode() & 0x7fffffff) % 400000);
    }

    public final void postUnreadNotifications(JSONArray groups)
    {
        NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
        {
            return;
        }

        SharedPreferences.Editor editor = this.prefs.edit();
        for (int i = 0; i < groups.length(); ++i)
        {
            JSONObject group = groups.optJSONObject(i);
            if (group == null)
            {
                continue;
            }
            String groupId = group.optString("id", "");
            String groupName = group.optString("name", "Чат");
            if (groupId.isEmpty())
            {
                continue;
            }

            int unread = group.optInt("unread_count", 0);
            String activeCall = group.optString("active_call_id", "");
            String activeKey = "background_active_call_" + groupId;
            String shownCall = this.prefs.getString(activeKey, "");

            String unreadKey = "background_unread_" + groupId;
            int previous = this.prefs.getInt(unreadKey, -1);
            int messageNotificationId = BackgroundService.notificationId(groupId, false);
            int callNotificationId = BackgroundService.notificationId(groupId, true);

            if (unread > 0 && unread > previous)
            {
                Intent openChat = new Intent(this, MainActivity.class);
                openChat.putExtra("open_group_id", groupId);
                openChat.putExtra("open_group_name", groupName);
                openChat.setAction("ru.brateria.OPEN_GROUP." + groupId + ".MESSAGE");

                PendingIntent contentIntent = PendingIntent.getActivity(this, BackgroundService.notificationId(groupId, false), openChat, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder builder = new Notification.Builder(this, "brateria_messages").setContentTitle(groupName);
                JSONObject lastMessage = group.optJSONObject("last_message");
                String text;
                if (lastMessage != null)
                {
                    String author = lastMessage.optString("author_name", "").trim();
                    String message = lastMessage.optString("text", "").trim();
                    if (message.isEmpty() && lastMessage.optJSONArray("attachments") != null)
                    {
                        message = "Вложение";
                    }

                    text = (!author.isEmpty() && !message.isEmpty()) ? author + ": " + (message.length() > 90 ? message.substring(0, 89) + "…" : message) : StringHelper.withPrefix(unread, "Новых сообщений: ");
                }
                else
                {
                    text = StringHelper.withPrefix(unread, "Новых сообщений: ");
                }

                builder.setContentText(text).setSmallIcon(android.R.drawable.ic_dialog_info).setContentIntent(contentIntent).setAutoCancel(true).setNumber(unread).setCategory(Notification.CATEGORY_MESSAGE);
                manager.notify(messageNotificationId, builder.build());
            }
            if (unread == 0)
            {
                manager.cancel(messageNotificationId);
            }
            if (activeCall.isEmpty())
            {
                if (!shownCall.isEmpty())
                {
                    CallService.sendCallEndedBroadcast(this, groupId, shownCall);
                }
                manager.cancel(callNotificationId);
                editor.remove(activeKey);
            }

            editor.putInt(unreadKey, unread);
        }
        editor.apply();
    }

    public static void runSync(BackgroundService service)
    {
        BrateRiaClient client = new BrateRiaClient(service);
        ChatDatabase database = ChatDatabase.getInstance(service);
        try
        {
            if (service.prefs.getBoolean("session_rejected", false))
            {
                return;
            }
            if (!client.hasSession())
            {
                String name = service.prefs.getString("name", "");
                if (!name.isEmpty())
                {
                    client.createSession(name, "");
                }
            }

            String groupsJson = client.executeRequest("GET", "/api/v1/groups", null, false, false);
            JSONArray groups = new JSONArray(groupsJson);
            database.syncGroups(groups);
            try
            {
                client.request("POST", "/api/v1/presence/heartbeat", "{}");
            }
            catch (Exception ignored)
            {
            }
            service.postUnreadNotifications(groups);
            service.checkActiveCalls(client, groups);
            Workers.schedule(service);
            service.prefs.edit().putLong("background_last_success", System.currentTimeMillis()).apply();
        }
        catch (Exception ignored)
        {
            service.prefs.edit().putLong("background_last_failure", System.currentTimeMillis()).apply();
        }
        finally
        {
            service.polling = false;
        }
    }

    public static void showPausedNotification(Context context)
    {
        PushService.createChannels(context);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_SERVICE, "Фоновая работа", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        NotificationManager manager2 = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager2 == null)
        {
            return;
        }
        Intent openApp = new Intent(context, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(context, 4199, openApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_SERVICE).setContentTitle("BrateRiaRu: фоновая работа приостановлена").setContentText("Откройте приложение для продолжения проверки").setSmallIcon(android.R.drawable.ic_dialog_info).setContentIntent(pending).setAutoCancel(true);
        manager2.notify(4199, builder.build());
    }

    public static void runCallWatch(BackgroundService service)
    {
        try
        {
            BrateRiaClient client = new BrateRiaClient(service);
            if (!client.hasSession())
            {
                return;
            }

            String groupsJson = client.executeRequest("GET", "/api/v1/groups", null, false, false);
            JSONArray groups = new JSONArray(groupsJson);
            ChatDatabase.getInstance(service).syncGroups(groups);
            service.postUnreadNotifications(groups);
            service.checkActiveCalls(client, groups);
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            service.callWatching = false;
        }
    }

    public static boolean isPolling(BackgroundService service)
    {
        return service.polling;
    }

    public static boolean isCallWatching(BackgroundService service)
    {
        return service.callWatching;
    }

    public static Notification buildForegroundNotification(BackgroundService service)
    {
        Intent openApp = new Intent(service, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(service, FOREGROUND_ID, openApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(service, CHANNEL_SERVICE).setContentTitle("BrateRiaRu работает в фоне").setContentText("Проверка новых сообщений включена").setSmallIcon(android.R.drawable.ic_dialog_info).setContentIntent(pending).setOngoing(true).setShowWhen(false);
        return builder.build();
    }

    @Override
    public final IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId)
    {
        return this.foregroundStarted ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public final void onCreate()
    {
        super.onCreate();
        this.prefs = this.getSharedPreferences("brateria", MODE_PRIVATE);
        PushService.createChannels(this);
        NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_SERVICE, "Фоновая работа", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        try
        {
            this.startForeground(FOREGROUND_ID, BackgroundService.buildForegroundNotification(this));
            this.foregroundStarted = true;
        }
        catch (RuntimeException exception)
        {
            Log.e("BrateRiaRu", "Foreground service is unavailable", exception);
            this.stopSelf();
            return;
        }
        this.handler.post(this.poller);
        this.handler.post(this.callWatch);
    }

    @Override
    public final void onTimeout(int startId, int fgsType)
    {
        BackgroundService.showPausedNotification(this);
        this.stopForeground(true);
        this.stopSelf(startId);
    }

    @Override
    public final void onDestroy()
    {
        this.handler.removeCallbacks(this.poller);
        this.handler.removeCallbacks(this.callWatch);
        super.onDestroy();
    }

    public static void startPolling(BackgroundService service)
    {
        service.polling = true;
        new Thread(new ServiceTask(service, 1)).start();
    }

    public static void startCallWatching(BackgroundService service)
    {
        service.callWatching = true;
        new Thread(new ServiceTask(service, 0)).start();
    }
}
