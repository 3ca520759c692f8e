package ru.brateria;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import base.HostContext;
import org.json.JSONArray;
import org.json.JSONObject;

/** Main activity of the chat app. */
public class MainActivity extends HostContext {
    public static final int ACTIVITY_REQUEST_CODE = 1;

    private ScrollView messageScroll;
    private LinearLayout messageList;
    private int thumbnailEpoch;
    private int thumbnailsInFlight;
    private boolean pinAfterThumbnails;
    private ChatDatabase store;
    private String currentGroupId = "";
    private String currentGroupName = "";
    private String currentUserId = "";
    private String currentDisplayName = "";
    private String currentAvatarId = "";
    private boolean stickToBottom = true;
    private String lastMessageFingerprint = "";
    private final Map<String, String> knownAvatars = new ConcurrentHashMap<>();
    private String scrollAnchorId = "";
    private String chatSearchQuery = "";
    private int lastRenderedMessageCount = -1;
    private boolean chatInitialRender = true;
    private final ArrayList<PendingFile> pendingFiles = new ArrayList<>();
    private BrateRiaClient api;
    private boolean historySyncDone;
    private long focusReadSeq;
    private boolean focusUnreadPending;
    private int focusUnreadCount;
    private long pendingReadSequence;
    private TextView attachmentStatus;
    private LinearLayout pendingFilesView;
    private boolean deferredPendingFiles;
    private boolean uploading;

    public final void renderMessages() {
        if (messageList == null) return;
        JSONArray messages = store.getMessages(currentGroupId);
        JSONArray outbox = store.getOutbox();
        int previousRenderedCount = lastRenderedMessageCount;
        boolean wasInitialRender = chatInitialRender;
        int oldScrollY = messageScroll == null ? 0 : messageScroll.getScrollY();
        int oldViewportHeight = messageScroll == null ? 0 : messageScroll.getHeight();
        int oldContentHeight = messageScroll == null || messageScroll.getChildCount() == 0 ? 0 : messageScroll.getChildAt(0).getHeight();
        // Counts as near the bottom when the viewport's lower edge is within 96 dp of the content
        // end. A zero viewport height, meaning the view is not laid out yet, never counts as near
        // the bottom.
        boolean wasNearBottom = oldViewportHeight > 0 && oldScrollY + oldViewportHeight >= oldContentHeight - ViewKit.dp(this, 96);
        // The fingerprint starts with the group, the search query and the own avatar, so changing
        // any of them forces a full rebuild even if the messages are the same.
        StringBuilder builder = new StringBuilder().append(currentGroupId).append('|').append(chatSearchQuery).append('|').append(currentAvatarId).append('|');
        for (int index = 0; index < messages.length(); index++) {
            JSONObject item = messages.optJSONObject(index);
            if (item == null) continue;
            // Read state is part of the fingerprint so read status changes re-render.
            builder.append(item.optString("id")).append(':').append(item.optString("text")).append(':')
                    .append(item.optString("read_state")).append(':')
                    .append(resolveAvatarId(item)).append(':').append(item.optString("author_name")).append(':')
                    .append(String.valueOf(item.optJSONArray("reactions"))).append(':')
                    .append(String.valueOf(item.optJSONArray("attachments"))).append(';');
        }
        builder.append("#out");
        for (int index = 0; index < outbox.length(); index++) {
            JSONObject item = outbox.optJSONObject(index);
            // Only outbox entries of the open group enter the fingerprint. Attempts are included
            // so a retry count change redraws the pending bubble.
            if (item == null || !currentGroupId.equals(item.optString("group_id"))) continue;
            builder.append(item.optString("client_message_id")).append(':')
                    .append(item.optString("text")).append(':')
                    .append(item.optInt("attempts")).append(';');
        }
        String fingerprint = builder.toString();
        // Nothing visible changed since the last render.
        if (!chatInitialRender && fingerprint.equals(lastMessageFingerprint) && messageList.getChildCount() > 0) {
            return;
        }
        lastMessageFingerprint = fingerprint;
        // Discard stale image loads from the previous render.
        thumbnailEpoch++;
        thumbnailsInFlight = 0;
        pinAfterThumbnails = false;
        messageList.removeAllViews();
        // The empty notice is shown only when both lists are empty. An outbox holding only other
        // groups' entries still goes on to render an empty list.
        if (messages.length() == 0 && outbox.length() == 0) {
            TextView empty = ViewKit.createTextView(this, "Сообщений пока нет.", 15, getColor(ThemeColors.muted));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, ViewKit.dp(this, 48), 0, 0);
            messageList.addView(empty, ViewKit.fullWidthParams());
            showMessageScroll();
            return;
        }
        for (int index = 0; index < messages.length(); index++) {
            JSONObject item = messages.optJSONObject(index);
            if (item == null || !item.optString("group_id").equals(currentGroupId)) continue;
            messageList.addView(createMessageView(item));
        }
        long latestRead = 0;
        for (int index = 0; index < outbox.length(); index++) {
            JSONObject item = outbox.optJSONObject(index);
            if (item == null || !item.optString("group_id").equals(currentGroupId)) continue;
            String clientId = item.optString("client_message_id");
            // Skip outbox entries that already came back as stored messages.
            if (clientId != null && !clientId.isEmpty()) {
                boolean alreadyRendered = false;
                for (int j = 0; j < messages.length(); j++) {
                    JSONObject confirmed = messages.optJSONObject(j);
                    if (confirmed != null && clientId.equals(confirmed.optString("client_message_id"))) {
                        alreadyRendered = true;
                        break;
                    }
                }
                if (alreadyRendered) continue;
            }
            // Placeholders reuse the client id as the message id and the current user as author.
            // local_pending marks them for createMessageView.
            JSONObject placeholder = new JSONObject();
            try {
                placeholder
                        .put("id", item.optString("client_message_id"))
                        .put("user_id", currentUserId)
                        .put("author_name", currentDisplayName)
                        .put("text", item.optString("text"))
                        .put("created_at_ms", item.optLong("created_at_ms"))
                        .put("local_pending", true)
                        .put("attempts", item.optInt("attempts", 0));
            } catch (Exception ignored) {
            }
            messageList.addView(createMessageView(placeholder));
        }
        // Takes group_seq of the last non-null stored message, so pendingReadSequence is 0 when no
        // stored message exists.
        for (int index = messages.length() - 1; index >= 0; index--) {
            JSONObject item = messages.optJSONObject(index);
            if (item == null) continue;
            // Read state follows stored messages, never outbox placeholders.
            latestRead = item.optLong("group_seq", 0);
            break;
        }
        pendingReadSequence = latestRead;
        // Count loaded messages, not visible outbox placeholders.
        lastRenderedMessageCount = messages.length();

        // Anchor to the first stored message past the read sequence.
        String readAnchor = "";
        // The unread anchor is the first stored message whose group_seq exceeds focusReadSeq.
        // Messages without group_seq count as 0 and never match.
        if (focusUnreadPending) {
            boolean anchorFound = false;
            for (int index = 0; index < messages.length(); index++) {
                JSONObject item = messages.optJSONObject(index);
                if (item != null && item.optLong("group_seq", 0) > focusReadSeq) {
                    readAnchor = item.optString("id");
                    anchorFound = true;
                    break;
                }
            }
            // The read marker lies outside the loaded history: show the oldest
            // loaded part of the unread tail instead.
            if (!anchorFound && historySyncDone && focusUnreadCount > 0
                    && messages.length() != 0) {
                // Example: with 50 loaded messages and 8 unread, index 42 is chosen. If more are
                // unread than loaded, it clamps to index 0.
                JSONObject fallback = messages.optJSONObject(
                        Math.max(0, messages.length() - focusUnreadCount));
                if (fallback != null) readAnchor = fallback.optString("id");
            }
        }
        // With no unread anchor, the previously saved scroll anchor is tried instead.
        if (readAnchor.isEmpty()) readAnchor = scrollAnchorId;
        // Wait for history sync before giving up on the unread anchor.
        boolean unreadAnchorPending = focusUnreadPending && readAnchor.isEmpty()
                && !historySyncDone;
        // The list follows the bottom on the first render, while pinned, or when new stored
        // messages arrived while the user was already near the bottom. An anchor or a pending
        // unread lookup always wins.
        boolean shouldScrollToBottom = readAnchor.isEmpty() && !unreadAnchorPending
                && (wasInitialRender || stickToBottom
                || (wasNearBottom && messages.length() > previousRenderedCount));
        chatInitialRender = false;
        // Scrolling to an anchor is posted so it runs after layout of the new views. It also
        // unpins the list from the bottom.
        if (!readAnchor.isEmpty() && messageScroll != null) {
            stickToBottom = false;
            scrollAnchorId = readAnchor;
            final String anchor = readAnchor;
            messageScroll.post(() -> requestChatAnchor(anchor));
        } else if (shouldScrollToBottom) {
            if (thumbnailsInFlight > 0) {
                // Thumbnails are still changing the list height; pin once they finish.
                stickToBottom = false;
                pinAfterThumbnails = true;
                showMessageScroll();
            } else {
                stickToBottom = true;
                // The group is marked read only when the bottom is actually reached here. The
                // deferred thumbnail path leaves this to a later step.
                markGroupRead(currentGroupId, latestRead);
                scrollToBottom();
            }
        } else if (messageScroll != null) {
            // Restore the previous scroll position after re-rendering.
            messageScroll.post(() -> {
                // The old offset is clamped to the new content height, since the rebuilt list may
                // be shorter than before.
                int maxScroll = Math.max(0, messageScroll.getChildAt(0).getHeight()
                        - messageScroll.getHeight());
                messageScroll.scrollTo(0, Math.max(0, Math.min(oldScrollY, maxScroll)));
                showMessageScroll();
            });
        }
    }

    public final void refreshPendingFiles() {
        if (attachmentStatus == null || pendingFilesView == null) {
            // The chat composer isn't shown yet; keep the selection for later.
            deferredPendingFiles = !pendingFiles.isEmpty();
            if (deferredPendingFiles && currentGroupId.isEmpty()) {
                showMessage("Файлы выбраны. Откройте чат для отправки.");
            }
            return;
        }
        pendingFilesView.removeAllViews();
        if (pendingFiles.isEmpty()) {
            showOnMainThread("");
            return;
        }
        showOnMainThread("Выбрано файлов: " + pendingFiles.size() + (uploading ? ". Загрузка…" : "."));
        for (int index = 0; index < pendingFiles.size(); index++) {
            PendingFile file = pendingFiles.get(index);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = ViewKit.createTextView(this, file.name + formatFileSize(file.size), 13, getColor(ThemeColors.ink));
            // Long file names are shortened in the middle.
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            View remove = ViewKit.createButton(this, "×", getColor(ThemeColors.error), getColor(ThemeColors.surface));
            remove.setContentDescription("Убрать файл " + file.name);
            // The index is captured per row. After a removal the whole list is rebuilt, so the
            // rows' indexes never go stale. The bounds check guards against a second tap before
            // the rebuild.
            final int removeIndex = index;
            remove.setOnClickListener(click -> {
                if (removeIndex < pendingFiles.size()) {
                    pendingFiles.remove(removeIndex);
                    refreshPendingFiles();
                }
            });
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(remove, new LinearLayout.LayoutParams(ViewKit.dp(this, 38), ViewKit.dp(this, 38)));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.setMargins(0, ViewKit.dp(this, 4), 0, 0);
            pendingFilesView.addView(row, rowParams);
        }
    }

    public final String resolveAvatarId(JSONObject message) {
        String messageUserId = message.optString("user_id", "");
        // The avatar carried by the message itself takes precedence.
        String embedded = message.optString("author_avatar_id", "");
        // An embedded avatar is also cached for the author, so later messages from that user
        // without one still resolve.
        if (!embedded.isEmpty()) { cacheAvatar(messageUserId, embedded); return embedded; }
        // The own avatar comes from the profile state before the caches. Order of lookup:
        // embedded, own, memory cache, then stored preferences.
        if (messageUserId.equals(currentUserId) && currentAvatarId != null && !currentAvatarId.isEmpty()) return currentAvatarId;
        String known = knownAvatars.get(messageUserId);
        if (known != null && !known.isEmpty()) return known;
        return getPrefs().getString("avatar_user_" + messageUserId, "");
    }

    public final boolean openScreen(String requestedScreen) {
        // These names, and empty or null input, are not handled here; false tells the caller to
        // fall back to its own screen.
        if (requestedScreen == null || requestedScreen.isEmpty() || "groups".equals(requestedScreen) || "welcome".equals(requestedScreen) || "connecting".equals(requestedScreen)) return false;
        // Load the profile state before opening any screen.
        currentUserId = getPrefs().getString("user_id", "");
        currentDisplayName = getPrefs().getString("name", "");
        currentAvatarId = getPrefs().getString("avatar_id", "");
        // Seeds the avatar cache so own messages resolve even before any message carries an
        // avatar.
        if (!currentUserId.isEmpty() && !currentAvatarId.isEmpty()) knownAvatars.put(currentUserId, currentAvatarId);
        if ("chat".equals(requestedScreen)) {
            String groupId = getPrefs().getString("ui_group_id", "");
            // Without a remembered group the chat cannot open, and the caller is told so.
            if (groupId.isEmpty()) return false;
            openChat(groupId, getPrefs().getString("ui_group_name", ""));
            ensureUserName();
            return true;
        }
        if ("settings".equals(requestedScreen)) { showSettings(); return true; }
        if ("profile".equals(requestedScreen)) { showProfile(); return true; }
        if ("theme".equals(requestedScreen)) { showSettings(); return true; }
        if ("notifications".equals(requestedScreen)) { openNotificationSettings(); return true; }
        if ("background".equals(requestedScreen)) { showBackgroundSettings(); return true; }
        if ("cache".equals(requestedScreen)) { showCacheSettings(); return true; }
        if ("debug".equals(requestedScreen)) { showDebugScreen(); return true; }
        if ("join".equals(requestedScreen)) { showJoinScreen(); return true; }
        if ("members".equals(requestedScreen)) {
            // Unlike "chat", this sets the current group directly from preferences before showing
            // the members.
            currentGroupId = getPrefs().getString("ui_group_id", "");
            currentGroupName = getPrefs().getString("ui_group_name", "");
            if (currentGroupId.isEmpty()) return false;
            showMembers();
            return true;
        }
        return false;
    }

    public final void ensureUserName() {
        String savedName = getPrefs().getString("name", "").trim();
        // Without a name and without a session, the welcome screen is shown right away. Otherwise
        // the session is rechecked off the UI thread, and the UI change is posted back.
        if (savedName.isEmpty() && !api.hasSession()) {
            showWelcome();
            return;
        }
        // Check the session in the background.
        new Thread(() -> {
            if (!api.hasSession()) {
                runOnUiThread(() -> showWelcome());
            }
        }).start();
    }

    public final void addPendingFile(Uri uri) {
        // At most 20 files per selection. Extra picks are rejected with a message, not queued.
        if (pendingFiles.size() >= 20) { showMessage("Можно отправить не более 20 файлов за раз"); return; }
        // Read the display name and size from the provider.
        String name = "file";
        long size = 0;
        try (Cursor cursor = getContentResolver().query(uri, new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0 && cursor.getString(nameIndex) != null) name = cursor.getString(nameIndex);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex);
            }
        } catch (Exception ignored) {
            // The metadata is optional.
        }
        String mime = getContentResolver().getType(uri);
        if (mime == null) mime = "application/octet-stream";
        // An unknown or zero size becomes 1, so such files always pass the 25 MB check below.
        if (size <= 0) {
            // The provider gave no size.
            size = 1;
        }
        // 26214400 bytes = 25 × 1024 × 1024, the 25 MB limit in the message.
        if (size > 26214400) { showMessage("Файл больше 25 МБ: " + name); return; }
        // The same URI is added only once. A duplicate is ignored without any message.
        for (PendingFile file : pendingFiles) if (file.uri.equals(uri)) return;
        pendingFiles.add(new PendingFile(uri, name, mime, size));
    }

    public final void resendQueuedMessages() {
        if (store == null) return;
        JSONArray queue = store.getOutbox();
        // Every queued entry of every group is resent, not just those of the open chat.
        for (int index = 0; index < queue.length(); index++) {
            JSONObject item = queue.optJSONObject(index);
            if (item != null) sendOutboxMessage(item);
        }
    }

}
