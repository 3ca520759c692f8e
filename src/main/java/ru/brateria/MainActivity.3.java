package ru.brateria;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends i.i_2 {
    public static final int ACTIVITY_REQUEST_CODE;

    private String currentGroupId = "";

    private String currentDisplayName = "";

    private ChatDatabase store;

    private BrateRiaClient api;

    private String currentUserId = "";

    private String pendingAttachmentMessageId = "";

    private MediaCache attachments;

    private String currentScreen = "groups";

    private String currentAvatarId = "";

    private ScrollView messageScroll;

    private int chatSearchIndex;

    private boolean stickToBottom = true;

    private final Map<String, String> knownAvatars = new ConcurrentHashMap<String, String>();

    private TextView errorView;

    private EditText nameInput;

    private EditText inviteInput;

    private String pendingInvite = "";

    private EditText messageInput;

    private String replyToId = "";

    private TextView attachmentStatus;

    private String editingMessageId = "";

    private String groupsFingerprint = "";

    private boolean groupsRefreshInFlight;

    private JSONArray allGroups = new JSONArray();

    private ScrollView groupListScroll;

    private String groupSearchQuery = "";

    private int groupSearchIndex;

    private EditText groupSearchInput;

    private String chatSearchQuery = "";

    private EditText chatSearchInput;

    private TextView chatSearchStatus;

    private int lastImeBottom;

    private boolean updateDownloadRunning;

    private final ArrayList<PendingFile> pendingFiles = new ArrayList<>();

    private boolean uploading;

    private boolean uploadCancelled;

    public static void onUpdateDownloadFailed(MainActivity activity) {
        activity.updateDownloadRunning = false;
        activity.showMessage("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043a\u0430\u0447\u0430\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435");
    }

    /**
     * Builds the long-press dialog: a row of six reaction emojis followed by action buttons. The
     * dialog holder array lets the click listeners, created before the dialog exists, dismiss it
     * later.
     */
    public static void showMessageActions(MainActivity activity, JSONObject message) {
        String[] emojis = {"\ud83d\udc4d", "\ud83d\udc4e", "\ud83d\udd25", "\ud83e\udd2e", "\ud83d\ude20", "\u2764\ufe0f"};
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(1);
        content.setPadding(UiKit.dp(activity, 16), UiKit.dp(activity, 12), UiKit.dp(activity, 16), UiKit.dp(activity, 4));
        LinearLayout reactionRow = new LinearLayout(activity);
        reactionRow.setOrientation(0);
        reactionRow.setGravity(17);
        i.g[] dialogHolder = new i.g[1];
        // The loop bound must match the length of the emojis array.
        for (int index = 0; index < 6; index++) {
            String emoji = emojis[index];
            // Highlight the emoji the current user has already reacted with
            boolean reacted = false;
            JSONArray reactions = message.optJSONArray("reactions");
            if (reactions != null) {
                for (int r = 0; r < reactions.length(); r++) {
                    JSONObject reaction = reactions.optJSONObject(r);
                    if (reaction != null && activity.currentUserId.equals(reaction.optString("user_id"))
                            && emoji.equals(reaction.optString("emoji"))) {
                        reacted = true;
                        break;
                    }
                }
            }
            TextView emojiView = UiKit.textView(activity, emoji, 22, activity.getColor(R.color.ink));
            emojiView.setGravity(17);
            emojiView.setBackground(UiKit.roundedBackground(activity.getColor(reacted ? R.color.input_background : R.color.surface), 18, activity));
            emojiView.setPadding(UiKit.dp(activity, 8), UiKit.dp(activity, 6), UiKit.dp(activity, 8), UiKit.dp(activity, 6));
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, UiKit.dp(activity, 44), 1.0F);
            params.setMargins(UiKit.dp(activity, 2), 0, UiKit.dp(activity, 2), 0);
            reactionRow.addView(emojiView, params);
            emojiView.setOnClickListener(new MessageDialogClickListener(activity, dialogHolder, message, emoji));
        }
        content.addView(reactionRow, UiKit.fullWidthParams());
        String[] actions;
        // Only the author may edit or delete, and not while the message is still local_pending,
        // because an unsent message has no server id to send a request for.
        if (activity.currentUserId.equals(message.optString("user_id")) && !message.optBoolean("local_pending")) {
            actions = new String[]{"\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c",
                    "\u041e\u0442\u0432\u0435\u0442\u0438\u0442\u044c",
                    "\u0420\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u0442\u044c",
                    "\u0423\u0434\u0430\u043b\u0438\u0442\u044c"};
        } else {
            actions = new String[]{"\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c",
                    "\u041e\u0442\u0432\u0435\u0442\u0438\u0442\u044c"};
        }
        for (String action : actions) {
            View actionButton = UiKit.button(activity, action, activity.getColor(R.color.blue), activity.getColor(R.color.surface));
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, UiKit.dp(activity, 44));
            params.setMargins(0, UiKit.dp(activity, 6), 0, 0);
            content.addView(actionButton, params);
            actionButton.setOnClickListener(new MessageDialogClickListener(activity, dialogHolder, action, message));
        }
        G0.x_2 builder = new G0.x_2(activity);
        i.c_2 alertParams = (i.c_2) builder.c;
        alertParams.d = "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435";
        alertParams.o = content;
        DialogDismissListener cancelListener = new DialogDismissListener(1);
        alertParams.i = "\u041e\u0442\u043c\u0435\u043d\u0430";
        alertParams.j = cancelListener;
        (dialogHolder[0] = builder.a()).show();
    }

    public static void clearDebugLogs(MainActivity activity) {
        activity.store.getWritableDatabase().delete("debug_logs", null, null);
        activity.showDebugScreen();
    }

    public static void deleteAvatarInBackground(MainActivity activity) {
        try {
            // Local avatar state is cleared only after the server delete succeeds; on failure
            // prefs, store and cache keep the old avatar.
            activity.api.call("DELETE", "/api/v1/me/avatar", null);
            activity.currentAvatarId = "";
            activity.knownAvatars.remove(activity.currentUserId);
            activity.getPrefs().edit().remove("avatar_id").remove("avatar_user_" + activity.currentUserId).apply();
            activity.store.updateAuthorAvatar(activity.currentUserId, "");
            // Evicting cached avatar images stops the old picture from reappearing from disk.
            activity.attachments.evictAvatars(activity.currentUserId);
            activity.runOnUiThread(new ActivityTask(activity, 15));
        } catch (Exception e) {
            activity.runOnUiThread(new ActivityTask(activity, 16));
        }
    }

    public static void onGroupsRefreshed(MainActivity activity, String fingerprint, JSONArray groups) {
        activity.groupsRefreshInFlight = false;
        // A background refresh only redraws when the groups screen is still shown and the
        // fingerprint differs, avoiding a rebuild that would reset scroll and search state for
        // identical data.
        if ("groups".equals(activity.currentScreen) && !fingerprint.equals(activity.groupsFingerprint)) {
            activity.showGroups(groups);
        }
    }

    public static void onGroupsLoaded(MainActivity activity, JSONArray groups) {
        activity.setLoading(false);
        // The initial group list is shown only if the user has not navigated to another screen
        // while loading; otherwise the result would replace that screen.
        if (!"chat".equals(activity.currentScreen) && !"settings".equals(activity.currentScreen)
                && !"profile".equals(activity.currentScreen) && !"theme".equals(activity.currentScreen)
                && !"notifications".equals(activity.currentScreen) && !"background".equals(activity.currentScreen)
                && !"cache".equals(activity.currentScreen) && !"debug".equals(activity.currentScreen)
                && !"join".equals(activity.currentScreen) && !"members".equals(activity.currentScreen)) {
            activity.showGroups(groups);
        }
    }

    public static void authenticateAndLoadGroups(MainActivity activity, String name, String inviteToken) {
        try {
            JSONArray groups;
            // With an existing session the stored credentials are reused; registration happens
            // only when there is no session, and then a name is required.
            if (activity.api.hasSession()) {
                activity.syncSocket();
                groups = new JSONArray(activity.api.request("GET", "/api/v1/groups", null, false, false));
            } else {
                if (name.isEmpty()) {
                    // Signals that the user must log in; the catch below still shows any cached
                    // groups.
                    throw new IllegalStateException("authorization_required");
                }
                JSONObject user = activity.api.register(name, inviteToken);
                activity.currentUserId = user.optString("id");
                activity.currentDisplayName = user.optString("display_name", name);
                activity.currentAvatarId = user.optString("avatar_id", "");
                // Identity is saved to preferences before syncSocket so the socket and later
                // launches use the newly registered user.
                activity.getPrefs().edit().putString("name", activity.currentDisplayName)
                        .putString("user_id", activity.currentUserId).putString("avatar_id", activity.currentAvatarId)
                        .apply();
                activity.syncSocket();
                groups = new JSONArray(activity.api.request("GET", "/api/v1/groups", null, false, false));
            }
            // The pending invite is cleared only after authentication and the group fetch succeed,
            // so a failure keeps it for a retry.
            activity.pendingInvite = "";
            activity.store.saveGroups(groups);
            PushService.initializeAndFetchToken(activity);
            activity.runOnUiThread(new GroupsTask(activity, groups, 2));
        } catch (Exception e) {
            // On any failure the locally cached groups are shown together with the error, letting
            // the app work offline.
            JSONArray cachedGroups = activity.store.loadGroups();
            activity.runOnUiThread(new GroupsErrorTask(activity, e, cachedGroups, 1));
        }
    }

    public static void onAuthFailed(MainActivity activity, Exception e) {
        activity.setLoading(false);
        activity.errorView.setText(describeError(e));
    }

    public static void applyWindowInsets(MainActivity activity, int horizontalPadding, int topPadding, int bottomPadding,
                                         View view, B.m0 insets) {
        B.k0_2 impl = insets.a;
        // system bar insets and keyboard (IME) insets
        u.c_2 systemBars = impl.f(7);
        u.c_2 ime = impl.f(8);
        // The keyboard can overlap the navigation bar, so the larger of the two bottom insets is
        // used as padding rather than their sum.
        int bottomInset = Math.max(systemBars.d, ime.d);
        int lastImeBottom = activity.lastImeBottom;
        // A jump of more than 24dp over the previous IME height counts as the keyboard opening;
        // smaller changes such as suggestion-strip resizes or the keyboard closing do not trigger
        // a scroll. Example: last 0, now 800px, threshold 24dp plus 0, so the keyboard is treated
        // as opened.
        int threshold = UiKit.dp(activity, 24) + lastImeBottom;
        int imeBottom = ime.d;
        boolean keyboardOpened = imeBottom > threshold;
        // Stored before the padding is applied so the next inset pass compares against this
        // frame's IME height, whether or not the keyboard opened.
        activity.lastImeBottom = imeBottom;
        view.setPadding(horizontalPadding, topPadding + systemBars.b, horizontalPadding, bottomPadding + bottomInset);
        // Only auto-scrolls when the user was already at the bottom, so reading older messages is
        // not interrupted by the keyboard appearing.
        if (keyboardOpened && activity.stickToBottom) {
            activity.scrollToBottom();
        }
    }

    public static void sendComposedMessage(MainActivity activity) {
        // A non-empty editingMessageId means the composer is in edit mode, which ignores pending
        // files and only sends the new text.
        boolean empty = activity.editingMessageId.isEmpty();
        String text = "";
        if (!empty) {
            String editingMessageId = activity.editingMessageId;
            EditText messageInput = activity.messageInput;
            if (messageInput != null) {
                text = messageInput.getText().toString().trim();
            }
            // Editing to empty text is rejected rather than sent, so deletion must go through the
            // delete action.
            if (!editingMessageId.isEmpty() && !text.isEmpty()) {
                new Thread(new StringPairTask(activity, text, editingMessageId, 2)).start();
            } else {
                activity.showMessage("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0442\u0435\u043a\u0441\u0442 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f");
            }
        } else {
            String messageText = activity.messageInput.getText().toString().trim();
            if (!messageText.isEmpty() || !activity.pendingFiles.isEmpty()) {
                if (!activity.pendingFiles.isEmpty()) {
                    String replyToId = activity.replyToId;
                    // The attachment message id is created once and reused, so a retried send
                    // after a failed or cancelled upload keeps the same client id and the server
                    // can match it instead of creating a duplicate.
                    if (activity.pendingAttachmentMessageId.isEmpty()) {
                        activity.pendingAttachmentMessageId = UUID.randomUUID().toString();
                    }
                    // Captured before clearComposeState, which may reset the reply and compose
                    // fields that the background upload still needs.
                    String pendingAttachmentMessageId = activity.pendingAttachmentMessageId;
                    activity.clearComposeState();
                    activity.showAttachmentProgress("\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430 \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u0439\u2026");
                    // Reset before the upload thread starts so a cancel flag left over from an
                    // earlier upload does not abort this one.
                    activity.uploadCancelled = false;
                    activity.uploading = true;
                    new Thread(new b0.j(activity, messageText, pendingAttachmentMessageId, replyToId, 2)).start();
                } else {
                    String replyToId = activity.replyToId;
                    activity.messageInput.setText("");
                    activity.clearComposeState();
                    // A fresh client id per text message lets the local queued copy be matched
                    // with the server copy once it is delivered.
                    String clientMessageId = UUID.randomUUID().toString();
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("client_message_id", clientMessageId);
                        payload.put("group_id", activity.currentGroupId);
                        payload.put("text", messageText);
                        payload.put("reply_to_id", replyToId);
                        payload.put("attachments", new JSONArray());
                        payload.put("created_at_ms", System.currentTimeMillis());
                        // The message is queued in the local store and rendered before the network
                        // send, so it appears immediately and survives a failed send.
                        activity.store.enqueueMessage(activity.currentGroupId, messageText, new JSONArray(), clientMessageId, replyToId);
                        activity.renderMessages();
                        activity.sendMessage(payload);
                    } catch (Exception e) {
                        activity.showMessage("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0441\u0442\u0430\u0432\u0438\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0432 \u043e\u0447\u0435\u0440\u0435\u0434\u044c");
                    }
                }
            }
        }
    }

    public static void scrollToMessage(MainActivity activity, View view) {
        // Keeps 80dp of context above the target message, clamped so the scroll never goes
        // negative.
        activity.messageScroll.scrollTo(0, Math.max(0, view.getTop() - UiKit.dp(activity, 80)));
    }

    public static void submitLogin(MainActivity activity) {
        String name = activity.nameInput.getText().toString().trim();
        String invite = activity.inviteInput.getText().toString().trim();
        if (name.isEmpty()) {
            activity.errorView.setText("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0438\u043c\u044f.");
        } else {
            activity.setLoading(true);
            new Thread(new StringPairTask(activity, name, invite, 3)).start();
        }
    }

    public static void editMessageInBackground(MainActivity activity, String text, String messageId) {
        try {
            JSONObject body = new JSONObject();
            body.put("text", text);
            JSONObject updated = new JSONObject(activity.api.request("PATCH",
                    "/api/v1/groups/" + activity.currentGroupId + "/messages/" + messageId, body.toString(), false, false));
            activity.store.saveMessage(updated);
            activity.runOnUiThread(new ActivityTask(activity, 4));
        } catch (Exception e) {
            activity.runOnUiThread(new ActivityTask(activity, 5));
        }
    }

    public static void searchChat(MainActivity activity) {
        EditText chatSearchInput = activity.chatSearchInput;
        activity.chatSearchQuery = chatSearchInput == null ? "" : chatSearchInput.getText().toString().trim();
        activity.chatSearchIndex = 0;
        // Turning off stick-to-bottom prevents auto-scroll from jumping away from the search
        // result.
        activity.stickToBottom = false;
        EditText searchInput = activity.chatSearchInput;
        if (searchInput != null) {
            activity.hideKeyboard(searchInput);
        }
        activity.renderMessages();
        // An empty query clears the status and shows all messages without searching.
        if (activity.chatSearchQuery.isEmpty()) {
            TextView chatSearchStatus = activity.chatSearchStatus;
            if (chatSearchStatus != null) {
                chatSearchStatus.setText("");
            }
        } else if (!activity.findNextSearchMatch()) {
            TextView chatSearchStatus = activity.chatSearchStatus;
            if (chatSearchStatus != null) {
                chatSearchStatus.setText("\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e");
            }
        }
    }

    public static void checkServerHealth(MainActivity activity) {
        try {
            activity.api.call("GET", "/health.html", null);
            activity.runOnUiThread(new ActivityTask(activity, 7));
        } catch (Exception e) {
            activity.runOnUiThread(new ErrorTask(activity, e, 2));
        }
    }

    public static void updateAttachmentStatus(MainActivity activity, String status) {
        TextView attachmentStatus = activity.attachmentStatus;
        if (attachmentStatus != null) {
            attachmentStatus.setText(status == null ? "" : status);
        }
    }

    public static void onAvatarUploadFailed(MainActivity activity, Exception e) {
        activity.setLoading(false);
        activity.errorView.setText("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0430\u0432\u0430\u0442\u0430\u0440: "
                + describeException(e));
    }

    public static void saveDisplayNameInBackground(MainActivity activity, String name) {
        try {
            JSONObject body = new JSONObject();
            body.put("display_name", name);
            String savedName = new JSONObject(activity.api.request("PATCH", "/api/v1/me", body.toString(), false, false))
                    .optString("display_name", name);
            activity.getPrefs().edit().putString("name", savedName).apply();
            activity.runOnUiThread(new StringTask(activity, savedName, 6));
        } catch (Exception e) {
            activity.runOnUiThread(new ErrorTask(activity, e, 6));
        }
    }

    public static void removePendingFile(MainActivity activity, int index) {
        // Removing a file while an upload is running marks that upload as cancelled; when nothing
        // is uploading the flag is cleared.
        activity.uploadCancelled = activity.uploading;
        // Out-of-range indexes are ignored so a stale click after the list has changed cannot
        // throw.
        if (index < activity.pendingFiles.size()) {
            activity.pendingFiles.remove(index);
        }
        activity.renderPendingFiles();
    }

    public static void searchGroups(MainActivity activity) {
        EditText groupSearchInput = activity.groupSearchInput;
        activity.groupSearchQuery = groupSearchInput == null ? "" : groupSearchInput.getText().toString().trim();
        activity.groupSearchIndex = 0;
        EditText searchInput = activity.groupSearchInput;
        if (searchInput != null) {
            activity.hideKeyboard(searchInput);
        }
        activity.showGroups(activity.allGroups);
    }

    public static void onProfileSaved(MainActivity activity, String currentDisplayName) {
        activity.currentDisplayName = currentDisplayName;
        activity.setLoading(false);
        activity.showMessage("\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d");
        activity.showSettings();
    }

    public static void loadProfileInBackground(MainActivity activity) {
        try {
            JSONObject me = new JSONObject(activity.api.request("GET", "/api/v1/me", null, false, false));
            activity.runOnUiThread(new JsonTask(activity, me, 1));
        } catch (Exception e) {
            activity.runOnUiThread(new ErrorTask(activity, e, 4));
        }
    }

    public static void restoreScrollPosition(MainActivity activity, int position) {
        ViewGroup messageScroll = activity.messageScroll;
        if (messageScroll != null && messageScroll.getChildCount() != 0) {
            ScrollView scroll = activity.messageScroll;
            // The requested position is clamped to the largest valid scroll offset (content height
            // minus viewport, at least 0). Example: content 2000, viewport 800, position 1500
            // scrolls to 1200.
            scroll.scrollTo(0,
                    Math.min(position,
                    Math.max(0, scroll.getChildAt(0).getHeight() - activity.messageScroll.getHeight())));
            activity.updateScrollState();
        }
    }

    public static void onRemovedFromGroup(MainActivity activity, String groupId) {
        activity.showMessage("\u0412\u0430\u0441 \u0438\u0441\u043a\u043b\u044e\u0447\u0438\u043b\u0438 \u0438\u0437 \u0433\u0440\u0443\u043f\u043f\u044b");
        if (groupId.equals(activity.currentGroupId)) {
            activity.leaveChat();
        }
    }

    public static void toggleReactionInBackground(MainActivity activity, String emoji, JSONObject message) {
        try {
            JSONObject body = new JSONObject();
            body.put("emoji", emoji);
            // The reactions array is replaced with the server's response, so the server decides
            // whether this was an add or a removal.
            message.put("reactions",
                    new JSONObject(activity.api.request("POST",
                    "/api/v1/groups/" + activity.currentGroupId + "/messages/" + message.optString("id") + "/reactions",
                    body.toString(), false, false)).optJSONArray("reactions"));
            activity.store.saveMessage(message);
            activity.runOnUiThread(new ActivityTask(activity, 18));
        } catch (Exception e) {
            activity.runOnUiThread(new ActivityTask(activity, 19));
        }
    }

    public static void onJoinFailed(MainActivity activity, Exception e) {
        activity.setLoading(false);
        activity.errorView.setText(describeError(e));
    }

    public static void scrollToGroup(MainActivity activity, View view) {
        activity.groupListScroll.smoothScrollTo(0, Math.max(0, view.getTop()));
    }

    public static void cancelEditing(MainActivity activity) {
        TextView messageInput = activity.messageInput;
        if (messageInput != null) {
            messageInput.setText("");
        }
        activity.clearComposeState();
        activity.renderMessages();
    }

    public static void joinGroupInBackground(MainActivity activity, String invite) {
        try {
            BrateRiaClient api = activity.api;
            JSONObject body = new JSONObject();
            String token;
            // Accept either a full invite link with a "token" parameter or the bare token
            try {
                // Uri parsing can throw or return null for a bare token, so both fall back to the
                // trimmed input; a blank token parameter falls back too.
                String queryParameter = Uri.parse(invite).getQueryParameter("token");
                token = queryParameter != null && !queryParameter.trim().isEmpty() ? queryParameter.trim() : invite.trim();
            } catch (Exception e) {
                token = invite.trim();
            }
            api.call("POST", "/api/v1/groups/join", body.put("token", token).toString());
            // Cleared only after the join call succeeds, so a failed join keeps the invite for
            // another try.
            activity.pendingInvite = "";
            JSONArray groups = new JSONArray(activity.api.request("GET", "/api/v1/groups", null, false, false));
            activity.store.saveGroups(groups);
            activity.runOnUiThread(new GroupsTask(activity, groups, 1));
        } catch (Exception e) {
            activity.runOnUiThread(new ErrorTask(activity, e, 7));
        }
    }
}
