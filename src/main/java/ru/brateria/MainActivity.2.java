package ru.brateria;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Экран авторизации, список чатов и активный чат.
 */
public class MainActivity extends i.i_2 {
    public static final int ACTIVITY_REQUEST_CODE = 1;

    private final Handler handler = new Handler();
    private boolean focusUnreadPending;
    private boolean outboxRetryArmed;
    private ChatDatabase store;

    private BrateRiaClient api;
    private EditText nameInput;
    private EditText messageInput;
    private ImageButton sendButton;
    private boolean uploading;
    private boolean historySyncDone;
    private boolean refreshInFlight;
    private boolean groupsRefreshInFlight;
    private boolean updateCheckRunning;
    private boolean updatePromptShown;
    private final Set<String> outboxSending = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private String currentGroupId = "";
    private String currentGroupName = "";
    private String currentUserId = "";
    private String currentDisplayName = "";
    private String currentAvatarId = "";
    private String pendingInvite = "";

    private String replyToId = "";
    private String replyAuthor = "";
    private String replySnippet = "";
    private String editingMessageId = "";

    private ImageView profileAvatarView;
    private TextView errorView;
    private TextView connectionView;
    private LinearLayout contextBar;
    private TextView contextTitle;
    private TextView contextBody;
    private LinearLayout chatTitleBar;
    private LinearLayout chatSearchBar;
    private LinearLayout chatSearchTools;
    private EditText chatSearchInput;
    private TextView chatSearchStatus;
    private boolean chatSearchOpen;

    private final ArrayList<PendingFile> pendingFiles = new ArrayList<>();
    private MediaCache attachments;
    private final ArrayList<Uri> pendingShareUris = new ArrayList<>();
    private String pendingShareText = "";

    /**
     * Sends one queued outbox item and settles its local row. Runs off the UI thread; every UI
     * change goes through runOnUiThread. The client id is kept only when it is a well-formed UUID
     * (version 1–8, RFC variant), otherwise a fresh random UUID replaces it so the server sees a
     * valid idempotency key.
     */
    public static void sendOutboxMessage(MainActivity activity, String clientId, JSONObject item) {
        String id =
                clientId.matches(
                                "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
                        ? clientId
                        : UUID.randomUUID().toString();
        try {
            // When the id was replaced, the new id is marked as sending before the outbox row is
            // renamed, so a concurrent sender that scans the outbox does not pick up the renamed
            // row and post it a second time.
            if (!id.equals(clientId)) {
                activity.outboxSending.add(id);
                activity.store.renameOutboxMessage(clientId, id);
            }
            JSONObject body = new JSONObject();
            body.put("client_message_id", id);
            body.put("text", item.optString("text"));
            body.put(
                    "attachment_ids",
                    item.optJSONArray("attachments") != null
                            ? item.optJSONArray("attachments")
                            : new JSONArray());
            // reply_to_id is sent only when present; an empty string would be a reference to no
            // message.
            if (!item.optString("reply_to_id").isEmpty())
                body.put("reply_to_id", item.optString("reply_to_id"));
            JSONObject msg =
                    new JSONObject(
                            activity.api.executeRequest(
                                    "POST",
                                    "/api/v1/groups/"
                                            + item.optString("group_id")
                                            + "/messages",
                                    body.toString(),
                                    false,
                                    false));
            // The server may wrap the message in an envelope; the unwrapped object is used when
            // one is found.
            JSONObject nested = InviteUtils.extractMessage(msg);
            if (nested != null) msg = nested;
            // The outbox row is removed before the message is saved, so a send that reached the
            // server is never retried, even if the local save fails.
            activity.store.removeOutboxMessage(id);
            boolean stored = InviteUtils.isMessage(msg) && activity.store.saveMessage(msg);
            activity.runOnUiThread(new UiFlagTask(activity, stored, 0));
        } catch (Exception error) {
            // Ошибка авторизации проверяется раньше HTTP-статуса.
            if (error instanceof AuthRequiredException) {
                activity.runOnUiThread(new UiTask(activity, 28));
            } else if (error instanceof HttpStatusException
                    && AuthJsonUtils.isConflictError(
                            ((HttpStatusException) error).status,
                            ((HttpStatusException) error).body)) {
                // A conflict means the server already holds a message with this client id, so the
                // send is treated as delivered: the outbox row is dropped and the copy in the
                // error body, if any, is stored instead.
                HttpStatusException conflict = (HttpStatusException) error;
                activity.store.removeOutboxMessage(id);
                JSONObject existing =
                        InviteUtils.extractMessage(BrateRiaClient.parseJsonObject(conflict.body));
                boolean stored = existing != null && activity.store.saveMessage(existing);
                activity.runOnUiThread(new UiFlagTask(activity, stored, 1));
            } else {
                // Attempts is read from the item as it was before this failure, so 0 means this
                // was the first try and the user is told once, not on every retry.
                int attempts = item.optInt("attempts", 0);
                activity.store.markOutboxFailed(id, describeException(error));
                activity.store.logDebug("error", "outbox: " + describeException(error));
                // Only one in-process retry timer is armed at a time; outboxRetryArmed stays set
                // until task 17 runs. When an immediate retry is not allowed, retry is handed to
                // the scheduled worker instead.
                if (Workers.canRetryNow()) {
                    if (!activity.outboxRetryArmed && Workers.canRetryNow()) {
                        activity.outboxRetryArmed = true;
                        // Повтор через 2–5 секунд со случайным разбросом.
                        long delay = (long) (Math.random() * 3001.0) + 2000L;
                        activity.handler.postDelayed(new UiTask(activity, 17), delay);
                    }
                } else {
                    Workers.scheduleOutboxRetry(activity);
                }
                if (attempts == 0) activity.runOnUiThread(new UiTask(activity, 9));
            }
        } finally {
            // Both ids are released, because either may have been added to outboxSending depending
            // on whether the id was replaced.
            activity.outboxSending.remove(clientId);
            activity.outboxSending.remove(id);
        }
    }

    /**
     * Handles a failed history sync on the UI thread. refreshInFlight is cleared first so a later
     * refresh can start, whatever branch returns.
     */
    public static void handleSyncFailure(
            MainActivity activity, Exception error, String groupId, boolean explicitRetry) {
        activity.refreshInFlight = false;
        // Group access errors take priority; an auth failure or a session already rejected by the
        // server ends the session instead of showing cached data.
        if (activity.handleGroupAccessError(groupId, error)) return;
        if (error instanceof AuthRequiredException
                || activity.getPrefs().getBoolean("session_rejected", false)) {
            activity.onSessionExpired();
            return;
        }
        // Only the open chat is marked as synced, so a failure for a background group does not end
        // the loading state of the visible chat.
        if (groupId.equals(activity.currentGroupId)) {
            activity.historySyncDone = true;
            if (activity.focusUnreadPending) activity.renderMessages();
        }
        activity.loadPendingHistory();
        if (explicitRetry) activity.message("Нет сети. Показаны сохранённые сообщения.");
    }

    /**
     * Uploads a new avatar off the UI thread. The avatar id is looked up in the response at top
     * level, then under "user", then as "avatar.id".
     */
    public static void uploadAvatar(MainActivity activity, Uri uri) {
        try {
            byte[] jpeg = activity.compressImage(uri);
            JSONObject response = activity.api.uploadAvatar(jpeg);
            String avatarId = response.optString("avatar_id", "");
            if (avatarId.isEmpty()) {
                JSONObject user = response.optJSONObject("user");
                if (user != null && !user.optString("avatar_id", "").isEmpty()) {
                    avatarId = user.optString("avatar_id");
                } else {
                    JSONObject image = response.optJSONObject("avatar");
                    avatarId = image == null ? "" : image.optString("id", "");
                }
            }
            // Если ответ не содержит id аватара, он берётся из профиля.
            if (avatarId.isEmpty()) {
                JSONObject refreshed =
                        new JSONObject(activity.api.executeRequest("GET", "/api/v1/me", null, false, false));
                avatarId = refreshed.optString("avatar_id", "");
                // currentUserId is filled from the profile only when still empty, because prefs
                // and caches below are keyed by it.
                if (activity.currentUserId.isEmpty())
                    activity.currentUserId = refreshed.optString("id", activity.currentUserId);
            }
            if (!avatarId.isEmpty()) {
                activity.currentAvatarId = avatarId;
                activity.cacheAvatar(activity.currentUserId, avatarId);
                activity.getPrefs()
                        .edit()
                        .putString("avatar_id", avatarId)
                        .putString("user_id", activity.currentUserId)
                        .apply();
                // Messages by this user get the new avatar id and the cached images for the user
                // are evicted, so old pictures are not shown from cache.
                activity.store.updateAuthorAvatar(activity.currentUserId, avatarId);
                activity.attachments.evictAvatars(activity.currentUserId);
            }
            // The result task runs even with an empty id, so the UI can leave its uploading state.
            activity.runOnUiThread(new UiTextTask(activity, avatarId, 13));
        } catch (Exception error) {
            activity.runOnUiThread(new UiErrorTask(activity, error, 10));
        }
    }

    /**
     * Runs the chosen long-press action on a message. holder[0] is the menu dialog and may be null
     * if it was not yet shown.
     */
    public static void handleMessageMenuAction(
            MainActivity activity, i.g[] holder, String title, JSONObject item) {
        i.g dialog = holder[0];
        if (dialog != null) dialog.dismiss();
        if ("Копировать".equals(title)) {
            ClipboardManager clipboard =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null)
                clipboard.setPrimaryClip(
                        ClipData.newPlainText("BrateRia", item.optString("text", "")));
            activity.message("Текст скопирован");
        } else if ("Ответить".equals(title)) {
            // Reply and edit exclude each other: starting one clears the state of the other.
            activity.editingMessageId = "";
            activity.replyToId = item.optString("id");
            activity.replyAuthor = item.optString("author_name", "Участник");
            activity.replySnippet = InviteUtils.makeSnippet(item.optString("text", ""));
            String header = "В ответ " + activity.replyAuthor;
            String preview = activity.replySnippet.isEmpty() ? "Сообщение" : activity.replySnippet;
            if (activity.contextBar != null) {
                activity.contextTitle.setText(header);
                activity.contextBody.setText(preview);
                activity.contextBar.setVisibility(View.VISIBLE);
            }
            if (activity.messageInput != null) activity.messageInput.requestFocus();
        } else if ("Редактировать".equals(title)) {
            activity.replyToId = "";
            activity.replyAuthor = "";
            activity.replySnippet = "";
            activity.editingMessageId = item.optString("id");
            if (activity.messageInput != null) {
                activity.messageInput.setText(item.optString("text", ""));
                activity.messageInput.setSelection(activity.messageInput.getText().length());
                activity.messageInput.requestFocus();
            }
            if (activity.contextBar != null) {
                activity.contextTitle.setText("Редактирование");
                activity.contextBody.setText("Нажмите, чтобы добавить медиа");
                activity.contextBar.setVisibility(View.VISIBLE);
            }
            if (activity.sendButton != null) {
                activity.sendButton.setImageResource(R.drawable.ic_check);
                activity.sendButton.setContentDescription("Сохранить");
            }
        } else if ("Удалить".equals(title)) {
            G0.x_2 builder = new G0.x_2(activity);
            i.c_2 params = (i.c_2) builder.c;
            params.d = "Удалить сообщение?";
            MessageDialogListener deleteListener = new MessageDialogListener(activity, item, 0);
            params.g = "Удалить";
            params.h = deleteListener;
            DialogListener cancelListener = new DialogListener(2);
            params.i = "Отмена";
            params.j = cancelListener;
            builder.a().show();
        }
    }

    /**
     * Builds a string from the fields shown in the chat list (id, unread count, active call, name,
     * last text), so a changed list can be detected by comparing strings. A null array and an
     * empty array both give "". last_message may be an object or a plain string.
     */
    public static String buildGroupsSignature(JSONArray groups) {
        StringBuilder signature = new StringBuilder();
        if (groups == null) return "";
        for (int index = 0; index < groups.length(); index++) {
            JSONObject group = groups.optJSONObject(index);
            if (group == null) continue;
            JSONObject last = group.optJSONObject("last_message");
            String text =
                    last == null
                            ? group.optString("last_message", "")
                            : last.optString("text", "");
            signature
                    .append(group.optString("id"))
                    .append('|')
                    .append(group.optInt("unread_count"))
                    .append('|')
                    .append(group.optString("active_call_id"))
                    .append('|')
                    .append(group.optString("name"))
                    .append('|')
                    .append(text)
                    .append(';');
        }
        return signature.toString();
    }

    /**
     * Stops the background service and clears the session before wiping local tables, so no
     * background sync writes rows for the old account after the wipe.
     */
    public static void signOut(MainActivity activity) {
        activity.stopService(new Intent(activity, BackgroundService.class));
        activity.api.clearSession();
        SQLiteDatabase db = activity.store.getWritableDatabase();
        db.execSQL("DELETE FROM groups");
        db.execSQL("DELETE FROM messages");
        db.execSQL("DELETE FROM outbox");
        db.execSQL("DELETE FROM meta");
        activity.attachments.clearAll();
        activity.getPrefs()
                .edit()
                .remove("name")
                .remove("user_id")
                .remove("background_enabled")
                .remove("access_token")
                .remove("refresh_token")
                .remove("ui_screen")
                .remove("ui_group_id")
                .remove("ui_group_name")
                .apply();
        NotificationManager notifications =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifications != null) notifications.cancelAll();
        activity.showWelcome();
    }

    public static void applyCurrentGroup(MainActivity activity) {
        activity.openChat(activity.currentGroupId, activity.currentGroupName);
    }

    public static void showError(MainActivity activity, Exception error) {
        activity.errorView.setText(describeError(error));
    }

    public static void showDisplayName(MainActivity activity, JSONObject me) {
        activity.nameInput.setText(me.optString("display_name", ""));
    }

    public static void clearGroupsRefreshFlag(MainActivity activity) {
        activity.groupsRefreshInFlight = false;
    }

    public static void clearPendingShare(MainActivity activity) {
        activity.pendingShareUris.clear();
        activity.pendingShareText = "";
    }

    public static void focusChatSearch(MainActivity activity) {
        activity.chatSearchInput.requestFocus();
        View input = activity.chatSearchInput;
        if (input != null) input.post(new UiViewTask(activity, input, 2));
    }

    public static void showConnectionError(MainActivity activity, Exception error) {
        if (activity.connectionView == null) return;
        activity.connectionView.setText("Сервер недоступен: " + describeException(error));
        activity.connectionView.setTextColor(activity.getColor(R.color.error));
    }

    /**
     * Runs off the UI thread. A new session is created only when none exists; the invite is
     * consumed in either case so it is not reused for a later sign-in.
     */
    public static void completeSignIn(MainActivity activity, String displayName) {
        try {
            if (!activity.api.hasSession()) {
                JSONObject session = activity.api.createSession(displayName, activity.pendingInvite);
                activity.currentUserId = session.optString("id");
                activity.currentDisplayName = session.optString("display_name", displayName);
                activity.currentAvatarId = session.optString("avatar_id", "");
                activity.getPrefs()
                        .edit()
                        .putString("name", activity.currentDisplayName)
                        .putString("user_id", activity.currentUserId)
                        .apply();
            }
            activity.pendingInvite = "";
            activity.refreshCurrentUser();
            JSONArray groups =
                    new JSONArray(activity.api.executeRequest("GET", "/api/v1/groups", null, false, false));
            // Groups are stored before push setup and before the UI is told, so the next screen
            // renders from the local database.
            activity.store.syncGroups(groups);
            PushService.initializeAndFetchToken(activity);
            activity.runOnUiThread(new UiTask(activity, 0));
        } catch (Exception error) {
            activity.runOnUiThread(new UiErrorTask(activity, error, 1));
        }
    }

    public static void loadGroups(MainActivity activity) {
        try {
            JSONArray loadedGroups =
                    new JSONArray(activity.api.executeRequest("GET", "/api/v1/groups", null, false, false));
            activity.store.syncGroups(loadedGroups);
            String renderedSignature = buildGroupsSignature(loadedGroups);
            activity.runOnUiThread(new UiGroupsTask(activity, renderedSignature, loadedGroups, 1));
        } catch (Exception error) {
            activity.runOnUiThread(new UiTask(activity, 27));
        }
    }

    public static void saveAttachment(
            MainActivity activity, Uri uri, String fileName, JSONObject attachment) {
        try {
            activity.attachments.exportToUri(uri, fileName, attachment);
            activity.message("Файл сохранён");
        } catch (Exception error) {
            activity.message("Не удалось скачать файл: " + describeException(error));
        }
    }

    /**
     * Fetches messages newer than the highest group_seq stored for the group, at most 500 per
     * request. A bootstrap sync starts from 0; MAX over no rows returns NULL, which getLong reads
     * as 0.
     */
    public static void syncMessages(
            MainActivity activity, boolean bootstrap, String groupId, boolean explicitRetry) {
        try {
            long baseSeq = 0;
            if (!bootstrap) {
                Cursor cursor =
                        activity.store.getReadableDatabase()
                                .rawQuery(
                                        "SELECT MAX(group_seq) FROM messages WHERE group_id=?",
                                        new String[]{groupId});
                if (cursor.moveToFirst()) baseSeq = cursor.getLong(0);
                cursor.close();
            }
            JSONArray messages =
                    new JSONArray(
                            activity.api.executeRequest(
                                    "GET",
                                    "/api/v1/groups/" + groupId + "/messages?since=" + baseSeq + "&limit=500",
                                    null,
                                    false,
                                    false));
            // Пакет записывается транзакцией: либо весь ответ сервера, либо ни одного сообщения.
            SQLiteDatabase db = activity.store.getWritableDatabase();
            db.beginTransaction();
            int saved = 0;
            try {
                for (int index = 0; index < messages.length(); index++) {
                    JSONObject message = messages.optJSONObject(index);
                    // Only rows that upsertMessage reports as written are counted, so saved can be
                    // smaller than the batch.
                    if (message != null && ChatDatabase.upsertMessage(db, message)) saved++;
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            activity.runOnUiThread(new UiSyncTask(activity, groupId, saved, 1));
        } catch (Exception error) {
            activity.runOnUiThread(() -> handleSyncFailure(activity, error, groupId, explicitRetry));
        }
    }

    /**
     * Called on the UI thread with the manifest values. The running flag is cleared before any
     * early return. If the installed version cannot be read, installedCode stays at
     * Integer.MAX_VALUE and no prompt is shown.
     */
    public static void showUpdatePrompt(
            MainActivity activity,
            int code,
            String versionName,
            String notes,
            String downloadUrl,
            String sha256) {
        activity.updateCheckRunning = false;
        int dismissedCode = activity.getPrefs().getInt("dismissed_update_code", 0);
        if (activity.isFinishing()) return;
        int installedCode = Integer.MAX_VALUE;
        try {
            installedCode =
                    activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0)
                            .versionCode;
        } catch (Exception ignored) {
        }
        // A version is offered only when newer than the installed one and than the last one the
        // user put off, and at most once per activity instance.
        if (code > installedCode && code > dismissedCode && !activity.updatePromptShown) {
            activity.updatePromptShown = true;
            G0.x_2 builder = new G0.x_2(activity);
            String title = C2.b_2.z("Доступно обновление ", versionName);
            i.c_2 params = (i.c_2) builder.c;
            params.d = title;
            params.f = notes.isEmpty() ? "Установите новую версию BrateRiaRu." : notes;
            UpdateInstallListener installListener =
                    new UpdateInstallListener(activity, downloadUrl, sha256);
            params.g = "Обновить";
            params.h = installListener;
            UpdateLaterListener laterListener = new UpdateLaterListener(activity, code);
            params.i = "Позже";
            params.j = laterListener;
            builder.a().show();
        }
    }

    /**
     * Clears the composer after a message has been queued, then renders so the queued item
     * appears.
     */
    public static void resetComposer(MainActivity activity, JSONObject item) {
        activity.pendingFiles.clear();
        if (activity.messageInput != null) activity.messageInput.setText("");
        activity.uploading = false;
        activity.refreshPendingFiles();
        activity.showOnMainThread("");
        activity.renderMessages();
        activity.onMessageQueued(item);
    }

    public static void applyAvatar(MainActivity activity, String userId, String avatarId) {
        activity.currentUserId = userId;
        activity.currentAvatarId = avatarId;
        activity.cacheAvatar(userId, avatarId);
        activity.getPrefs()
                .edit()
                .putString("avatar_id", avatarId)
                .putString("user_id", userId)
                .apply();
        // The avatar is bound only when both ids are known; prefs are still updated with whatever
        // was given.
        if (activity.profileAvatarView != null && !userId.isEmpty() && !avatarId.isEmpty())
            activity.attachments.bindAvatar(
                    activity.profileAvatarView, userId, avatarId, true);
    }

    public static void openChatSearch(MainActivity activity) {
        if (activity.chatSearchBar == null || activity.chatTitleBar == null) return;
        activity.chatSearchOpen = true;
        activity.chatTitleBar.setVisibility(View.GONE);
        activity.chatSearchBar.setVisibility(View.VISIBLE);
        activity.chatSearchTools.setVisibility(View.VISIBLE);
        if (activity.chatSearchStatus != null) activity.chatSearchStatus.setText("");
        if (activity.chatSearchInput != null) {
            activity.chatSearchInput.setText("");
            activity.chatSearchInput.post(new UiTask(activity, 25));
        }
    }

    /**
     * Fetches the update manifest off the UI thread. version_code and download_url are required; a
     * missing one throws and just ends the check.
     */
    public static void checkForUpdate(MainActivity activity) {
        try {
            JSONObject manifest =
                    new JSONObject(
                            activity.api.executeRequest("GET", "/downloads/version.json", null, false, false));
            int code = manifest.getInt("version_code");
            String versionName = manifest.optString("version_name", String.valueOf(code));
            String notes = manifest.optString("release_notes", "");
            String url = manifest.getString("download_url");
            if (!url.startsWith("https://")) url = activity.api.getActiveServer() + url;
            final String downloadUrl = url;
            String sha256 = manifest.optString("sha256", "");
            activity.runOnUiThread(
                    () -> showUpdatePrompt(activity, code, versionName, notes, downloadUrl, sha256));
        } catch (Exception ignored) {
            activity.updateCheckRunning = false;
        }
    }
}
