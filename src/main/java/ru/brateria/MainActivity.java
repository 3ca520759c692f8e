package ru.brateria;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends i.i_2 {
    private static final int CAMERA_PERMISSION = 78;
    private static final int NOTIFICATION_PERMISSION = 77;
    private static final int PICK_AVATAR = 702;
    private static final int PICK_DOCUMENTS = 705;
    private static final int PICK_FILES = 701;
    private static final int SAVE_ATTACHMENT = 703;
    private static final int TAKE_AVATAR = 704;
    public static final int NONE;
    private LinearLayout activeCallBanner;
    private boolean activeCallJoinable;
    private BrateRiaClient api;
    private TextView attachmentStatus;
    private MediaCache attachments;
    private Uri cameraUri;
    private LinearLayout chatSearchBar;
    private int chatSearchIndex;
    private EditText chatSearchInput;
    private boolean chatSearchOpen;
    private TextView chatSearchStatus;
    private LinearLayout chatSearchTools;
    private LinearLayout chatTitleBar;
    private TextView connectionView;
    private LinearLayout contextBar;
    private TextView contextBody;
    private TextView contextTitle;
    private boolean deferredPendingFiles;
    private TextView errorView;
    private long focusReadSeq;
    private int focusUnreadCount;
    private boolean focusUnreadPending;
    private ScrollView groupListScroll;
    private boolean groupSearchArmKeyboard;
    private int groupSearchIndex;
    private EditText groupSearchInput;
    private boolean groupSearchOpen;
    private TextView groupSearchStatus;
    private boolean groupsRefreshInFlight;
    private boolean historySyncDone;
    private EditText inviteInput;
    private int lastImeBottom;
    private i.g memberDialog;
    private LinearLayout memberList;
    private EditText messageInput;
    private LinearLayout messageList;
    private ScrollView messageScroll;
    private EditText nameInput;
    private boolean outboxRetryArmed;
    private LinearLayout pendingFilesView;
    private boolean pendingHistory;
    private boolean pendingHistoryFull;
    private long pendingReadSequence;
    private JSONObject pendingSaveAttachment;
    private boolean pinAfterThumbnails;
    private ImageView profileAvatarView;
    private ProgressBar progress;
    private boolean refreshInFlight;
    private LinearLayout root;
    private ImageButton sendButton;
    private boolean showAllMembers;
    private boolean showingBackgroundSettings;
    private GroupSocketClient socket;
    private ChatDatabase store;
    private int thumbnailEpoch;
    private int thumbnailsInFlight;
    private int titleTaps;
    private boolean updateCheckRunning;
    private boolean updateDownloadRunning;
    private boolean updatePromptShown;
    private boolean uploadCancelled;
    private boolean uploading;
    private final Handler handler = new Handler();
    private String currentGroupId = "";
    private String currentGroupName = "";
    private String currentActiveCallId = "";
    private String currentUserId = "";
    private String currentDisplayName = "";
    private String pendingAttachmentMessageId = "";
    private String currentScreen = "groups";
    private String currentAvatarId = "";
    private boolean stickToBottom = true;
    private String lastMessageFingerprint = "";
    private String pendingUpdateUrl = "";
    private String pendingUpdateSha = "";
    private final Map<String, String> knownAvatars = new ConcurrentHashMap<>();
    private String pendingInvite = "";
    private String pendingSaveGroupId = "";
    private String replyToId = "";
    private String replyAuthor = "";
    private String replySnippet = "";
    private String editingMessageId = "";
    private final Runnable presencePulse = new PeriodicRetryTask(this);
    private String scrollAnchorId = "";
    private String groupsFingerprint = "";
    private final Runnable groupsRefresher = new GroupsRefreshTask(this);
    private final Set<String> outboxSending = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Set<String> callArrivalLog = new HashSet<>();
    private JSONArray allGroups = new JSONArray();
    private String groupSearchQuery = "";
    private String chatSearchQuery = "";
    private int lastRenderedMessageCount = -1;
    private boolean chatInitialRender = true;
    private final ArrayList<PendingFile> pendingFiles = new ArrayList<>();
    /**
     * The cache holds up to 128 bitmaps. With the default sizeOf, this is a count of entries, not
     * bytes.
     */
    private final LruCache<String, Bitmap> generatedAvatars = new LruCache<>(128);
    private final ArrayList<Uri> pendingShareUris = new ArrayList<>();
    private String pendingShareText = "";
    private final Runnable refresher = new MessagePollTask(this);

    static {
        NONE = 0;
    }

    public static void joinByInvite(MainActivity activity) {
        String code = activity.inviteInput.getText().toString().trim();
        // An empty code is rejected locally without a network request. Otherwise a loading state
        // is shown and the join runs on a worker thread.
        if (code.isEmpty()) {
            activity.errorView.setText("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043a\u043e\u0434 \u0438\u043b\u0438 \u0441\u0441\u044b\u043b\u043a\u0443 \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u044f.");
        } else {
            activity.setLoading(true);
            new Thread(new MainActivityStringTask(activity, code, 1)).start();
        }
    }

    public static void showServerReachable(MainActivity activity) {
        TextView connectionView = activity.connectionView;
        if (connectionView != null) {
            connectionView.setText("\u0412\u0435\u0440\u0441\u0438\u044f 0.9.19 \u00b7 \u0441\u0435\u0440\u0432\u0435\u0440 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d");
            activity.connectionView.setTextColor(activity.getColor(ColorResources.success));
        }
    }

    /**
     * Unknown or missing themes fall through to the same value as "system".
     */
    public static void applyUserTheme(String theme) {
        if ("light".equals(theme)) {
            i.n_2.k(1);
        } else if ("dark".equals(theme)) {
            i.n_2.k(2);
        } else {
            i.n_2.k(-1);
        }
    }

    public static String sanitizeFileName(String name) {
        String result;
        if (name == null) {
            result = "";
        } else {
            // Slashes, backslashes and control characters become underscores, so the name cannot
            // carry path separators into a saved file.
            result = name.trim().replaceAll("[\\\\/\\p{Cntrl}]", "_");
        }
        // Empty, "." and ".." would name a directory entry rather than a file, so they are
        // replaced by "file".
        if (result.isEmpty() || result.equals(".") || result.equals("..")) {
            result = "file";
        }
        // Names are capped at 120 characters. The cap is applied after the replacement, so a long
        // sanitized name is still truncated.
        return result.length() > 120 ? result.substring(0, 120) : result;
    }

    public static void showThemePicker(MainActivity activity) {
        // The settings screen is built first if it is not already shown, so the dialog opens over
        // it.
        if (activity.root == null || !"settings".equals(activity.currentScreen)) {
            activity.showSettings();
        }
        activity.setScreen("settings");
        String[] themes = {"\u0421\u0438\u0441\u0442\u0435\u043c\u043d\u0430\u044f",
                "\u0421\u0432\u0435\u0442\u043b\u0430\u044f", "\u0422\u0451\u043c\u043d\u0430\u044f"};
        // These indices must match the order of the themes array: 0 for system, 1 for light, 2 for
        // dark. Any other stored value maps to 0.
        int checked = "light".equals(activity.getPrefs().getString("theme", "system")) ? 1
                : "dark".equals(activity.getPrefs().getString("theme", "system")) ? 2 : 0;
        G0.x_2 builder = new G0.x_2(activity);
        i.c_2 params = (i.c_2) builder.c;
        params.d = "\u0422\u0435\u043c\u0430 \u043e\u0444\u043e\u0440\u043c\u043b\u0435\u043d\u0438\u044f";
        DialogChoiceListener choiceListener = new DialogChoiceListener(activity, 0);
        params.l = themes;
        params.n = choiceListener;
        params.q = checked;
        params.p = true;
        DialogDismissListener cancelListener = new DialogDismissListener(0);
        params.i = "\u041e\u0442\u043c\u0435\u043d\u0430";
        params.j = cancelListener;
        i.g dialog = builder.a();
        dialog.show();
        // This may be null until the dialog is shown, so it is read after show().
        TextView label = dialog.j.l;
        if (label != null) {
            label.setAllCaps(false);
        }
    }

    public static void clearMediaCache(MainActivity activity) {
        activity.attachments.clear();
        activity.showMessage("\u041a\u044d\u0448 \u043e\u0447\u0438\u0449\u0435\u043d");
    }

    public static void loadMembers(MainActivity activity, String groupId) {
        try {
            JSONArray members = new JSONArray(activity.api.request("GET", "/api/v1/groups/" + groupId + "/members", null, false,
                    false));
            // Members are cached before the UI update, so the saved copy is current even if
            // rendering is skipped.
            activity.store.saveMembers(groupId, members);
            activity.runOnUiThread(new MembersUiTask(activity, groupId, members, 0));
        } catch (Exception e) {
            activity.runOnUiThread(new ErrorUiTask(activity, e, 5));
        }
    }

    public static void scrollToBottom(MainActivity activity) {
        ViewGroup messageScroll = activity.messageScroll;
        // The view scrolls only while pinned to the bottom. Either way the scroll controls are
        // refreshed.
        if (messageScroll != null && messageScroll.getChildCount() != 0 && activity.stickToBottom) {
            View content = activity.messageScroll.getChildAt(0);
            // The value is clamped at 0 for content shorter than the viewport, where the height
            // difference would be negative.
            activity.messageScroll.scrollTo(0, Math.max(0, content.getHeight() - activity.messageScroll.getHeight()));
            activity.updateScrollControls();
        } else {
            activity.updateScrollControls();
        }
    }

    public static void loadProfile(MainActivity activity) {
        try {
            JSONObject profile = new JSONObject(activity.api.request("GET", "/api/v1/me", null, false, false));
            String avatarId = profile.optString("avatar_id", "");
            String userId = profile.optString("id", activity.currentUserId);
            activity.runOnUiThread(new ProfileUiTask(activity, userId, avatarId, 0));
        } catch (Exception e) {}
    }

    public static void onAvatarRemoved(MainActivity activity) {
        ImageView profileAvatarView = activity.profileAvatarView;
        if (profileAvatarView != null) {
            profileAvatarView.setImageDrawable(activity.makeAvatarView("?", null, null, false).getDrawable());
        }
        activity.showMessage("\u0410\u0432\u0430\u0442\u0430\u0440 \u0443\u0434\u0430\u043b\u0451\u043d");
    }

    public static void expandMembers(MainActivity activity, JSONArray members) {
        activity.showAllMembers = true;
        activity.renderMembers(members);
    }

    public static void loadActiveCall(MainActivity activity, String groupId) {
        try {
            String response = activity.api.request("GET", "/api/v1/groups/" + groupId + "/calls", null, false, false);
            JSONObject object = BrateRiaClient.parseObject(response);
            JSONObject call = CallResponses.activeCall(object);
            boolean ended;
            // A call counts as ended when the response is empty, has no active call, or reports
            // status "ended". Only a live call yields a call id and a participant check.
            if (!CallResponses.isEmptyResponse(response) && call != null && !"ended".equals(call.optString("status"))) {
                ended = false;
            } else {
                ended = true;
            }
            String callId = !ended && call != null ? call.optString("id", "") : "";
            JSONArray participants = CallResponses.participants(object);
            // Joined is true only for a live call whose participant list contains the current
            // user. It is passed to the banner as the joinable flag.
            boolean joined = !ended && CallParticipants.containsUser(activity.currentUserId, participants);
            boolean callEnded = ended;
            boolean joinable = joined;
            // The fetch runs off the UI thread, so the result is handed back through
            // runOnUiThread. The locals are copied into effectively final values for the lambda.
            activity.runOnUiThread(() -> applyCallState(activity, groupId, callId, callEnded, joinable));
        } catch (Exception e) {}
    }

    public static void refreshCall(MainActivity activity) {
        try {
            activity.applyCall(activity.fetchCall(activity.currentGroupId, activity.currentActiveCallId));
        } catch (Exception e) {
            activity.runOnUiThread(new ErrorUiTask(activity, e, 8));
        }
    }

    public static void updateStickToBottom(MainActivity activity, int scrollY) {
        // The pin state is only recomputed when nothing else is steering the scroll position: no
        // pending jump to the first unread, no anchor message to restore, and no thumbnails still
        // loading or queued to re-pin after they land. While any of these holds, stickToBottom
        // keeps its last value, so growing content from thumbnails cannot unpin the view.
        if (activity.messageScroll.getChildCount() != 0 && !activity.focusUnreadPending
                && activity.scrollAnchorId.isEmpty() && activity.thumbnailsInFlight <= 0 && !activity.pinAfterThumbnails) {
            // Stay pinned to the bottom while the view is within 80dp of the end.
            activity.stickToBottom = activity.messageScroll.getChildAt(0).getHeight()
                    - (activity.messageScroll.getHeight() + scrollY) < ViewFactory.dp(activity, 80);
        }
    }

    public static void onUploadProgress(MainActivity activity, PendingFile file, long sent, long total) {
        // Throwing from the progress callback is how a cancel reaches the upload loop running on
        // the worker thread. The "upload_cancelled" message is the marker for a user cancel rather
        // than a network failure.
        if (activity.uploadCancelled) {
            throw new IllegalStateException("upload_cancelled");
        }
        // Math.max guards against a zero or unknown total. For example, 512 of 2048 bytes shows
        // 25%, and sent 0 with total 0 shows 0% instead of dividing by zero.
        activity.setAttachmentStatus("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 " + file.name + ": " + sent * 100L / Math.max(1L, total)
                + "%");
    }

    public static void onGroupsLoadFailed(MainActivity activity, Exception e, JSONArray cachedGroups) {
        activity.setLoading(false);
        // An auth failure, or a session already flagged as rejected, always returns to login, even
        // when cached groups exist.
        if (!(e instanceof UnauthorizedException) && !activity.getPrefs().getBoolean("session_rejected", false)) {
            // Offline with a cache, the saved groups are shown with a notice. With nothing cached,
            // the error screen takes over.
            if (cachedGroups.length() > 0) {
                activity.renderGroups(cachedGroups);
                activity.showMessage("\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c. \u041f\u043e\u043a\u0430\u0437\u0430\u043d\u044b \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 \u0447\u0430\u0442\u044b.");
            } else {
                activity.showErrorScreen();
                activity.errorView.setText(describeError(e));
            }
        } else {
            activity.showLogin();
        }
    }

    public static void saveDisplayName(MainActivity activity) {
        String name = activity.nameInput.getText().toString().trim();
        // A blank name is rejected before any request. Whitespace is trimmed first, so a name of
        // only spaces also counts as blank.
        if (name.isEmpty()) {
            activity.errorView.setText("\u0423\u043a\u0430\u0436\u0438\u0442\u0435 \u043e\u0442\u043e\u0431\u0440\u0430\u0436\u0430\u0435\u043c\u043e\u0435 \u0438\u043c\u044f.");
        } else {
            activity.setLoading(true);
            new Thread(new MainActivityStringTask(activity, name, 4)).start();
        }
    }

    public static void startCall(MainActivity activity) {
        if (!activity.currentGroupId.isEmpty()) {
            String currentGroupId = activity.currentGroupId;
            String action = CallService.ACTION_START;
            // The outgoing timestamp is written and the incoming marker cleared only when no
            // incoming call is recorded for this group. Starting while one is ringing leaves that
            // state for the call flow to resolve.
            if (!CallPrefs.hasIncomingCall(currentGroupId)) {
                activity.getSharedPreferences("brateria", 0).edit()
                        .putLong(C2.b_2.z("call_outgoing_at_", currentGroupId), System.currentTimeMillis())
                        .remove(CallPrefs.incomingCallKey(currentGroupId)).apply();
            }
            // Joining is disabled and the banner redrawn before the background start runs, so the
            // banner cannot offer a second join while the request is in flight.
            activity.activeCallJoinable = false;
            activity.updateCallBanner();
            new Thread(new MainActivityStringTask(activity, currentGroupId, 10)).start();
        }
    }

    public static boolean containsIgnoreCase(String text, String query) {
        if (text != null && query != null) {
            // Both sides are lowercased with the default locale. A null text or query never
            // matches.
            return text.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()));
        }
        return false;
    }

    public static void openGroupSearch(MainActivity activity) {
        activity.groupSearchOpen = true;
        activity.groupSearchArmKeyboard = true;
        activity.renderGroups(activity.allGroups);
    }

    public static void sendDiagnosticsReport(MainActivity activity) {
        // The report starts with the app version and SDK level, followed by one stored log message
        // per line. Null entries are skipped.
        StringBuilder builder = new StringBuilder("BrateRiaRu 0.9.19\nAndroid " + Build.VERSION.SDK_INT + "\n\n");
        JSONArray entries = activity.store.logEntries();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry != null) {
                builder.append(entry.optString("message"));
                builder.append('\n');
            }
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", builder.toString());
        // The chooser can fail when no app accepts text, and then a message is shown instead.
        try {
            activity.startActivity(Intent.createChooser(intent,
                    "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043e\u0442\u0447\u0451\u0442"));
        } catch (Exception e) {
            activity.showMessage("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u043e\u0442\u0447\u0451\u0442\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430");
        }
    }

    public static void onUploadFailed(MainActivity activity, Exception e) {
        activity.uploading = false;
        activity.setAttachmentStatus("\u0412\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u044b: "
                + describeUploadError(e));
        activity.showMessage("\u0412\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u044b. \u0424\u0430\u0439\u043b\u044b \u043e\u0441\u0442\u0430\u043b\u0438\u0441\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u044b.");
    }

    public static void saveAttachmentAs(MainActivity activity, JSONObject attachment) {
        String currentGroupId = activity.currentGroupId;
        try {
            // The group id is captured before the picker opens, because the user may switch chats
            // before the SAVE_ATTACHMENT result (703) arrives.
            activity.pendingSaveGroupId = currentGroupId;
            // The attachment is deep-copied through its JSON text, so later edits to the caller's
            // object do not change what the save result handler reads.
            String contentType = (activity.pendingSaveAttachment = new JSONObject(attachment.toString()))
                    .optString("content_type", "application/octet-stream");
            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            // An empty content type falls back to a wildcard, because the document picker needs
            // some MIME type. A missing type already defaults to octet-stream.
            intent.setType(contentType.isEmpty() ? "*/*" : contentType);
            intent.putExtra("android.intent.extra.TITLE", sanitizeFileName(activity.pendingSaveAttachment.optString("name", "file")));
            activity.startActivityForResult(intent, 703);
        } catch (Exception e) {
            // On failure both pending fields are reset, so a later result with code 703 finds
            // nothing to write.
            activity.pendingSaveGroupId = "";
            activity.pendingSaveAttachment = null;
            activity.showMessage("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u0444\u0430\u0439\u043b\u0430");
        }
    }

    public static void onMessagesChanged(MainActivity activity, String groupId) {
        // Background refreshes for other groups, or for screens other than the chat, do not
        // re-render anything.
        if (groupId.equals(activity.currentGroupId) && "chat".equals(activity.currentScreen)) {
            activity.renderChat();
        }
    }

    public static void onMessagesLoadFailed(MainActivity activity, Exception e) {
        // This mirrors the group list rule: unauthorized goes to login, offline with cached
        // messages re-renders the saved chat, and otherwise the error screen is shown.
        if (!(e instanceof UnauthorizedException) && !activity.getPrefs().getBoolean("session_rejected", false)) {
            if (activity.store.cachedMessages().length() > 0) {
                activity.showMessage("\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c. \u041f\u043e\u043a\u0430\u0437\u0430\u043d \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0439 \u0447\u0430\u0442.");
                activity.renderChat();
            } else {
                activity.showErrorScreen();
                activity.errorView.setText(describeError(e));
            }
        } else {
            activity.showLogin();
        }
    }

    public static String describeUploadError(Exception e) {
        String message = e.getMessage();
        String empty = "";
        String detail;
        if (message == null) {
            detail = "";
        } else {
            detail = e.getMessage().replace('\n', ' ');
        }
        // The detail is flattened to one line and cut to 160 characters to keep the status line
        // short. The exception's class name is always shown, even when it has no message.
        if (detail.length() > 160) {
            detail = detail.substring(0, 160);
        }
        return new StringBuilder().append(e.getClass().getSimpleName())
                .append(!detail.isEmpty() ? " \u00b7 ".concat(detail) : empty).toString();
    }

    public static void loadThumbnail(MainActivity activity, Button button, boolean[] pending, ImageView view, JSONObject attachment,
            ThumbnailCallback callback) {
        // The load button is hidden and disabled, and the pending flag cleared, before the load
        // starts, so a second tap cannot start a duplicate load for the same attachment.
        button.setEnabled(false);
        button.setVisibility(8);
        pending[0] = false;
        // The in-flight count holds the bottom pin steady while images resize the list. The
        // callback is expected to decrement it.
        activity.thumbnailsInFlight++;
        activity.attachments.loadThumbnail(view, activity.currentGroupId, attachment, callback);
    }

    public static void retryOutbox(MainActivity activity) {
        // The armed flag is cleared first so a new retry can be scheduled. The sync is skipped
        // once the activity is finishing or workers are unavailable.
        activity.outboxRetryArmed = false;
        if (Workers.isAvailable() && !activity.isFinishing()) {
            activity.syncOutbox();
        }
    }

    public static void onMembersLoaded(MainActivity activity, String groupId, JSONArray members) {
        // This result may arrive after the user has left the members screen or switched groups,
        // and in that case it is dropped.
        if ("members".equals(activity.currentScreen) && groupId.equals(activity.currentGroupId)) {
            activity.renderMembers(members);
        }
    }

    public static void onTitleTapped(MainActivity activity) {
        // Ten taps on the title toggle debug mode.
        if (++activity.titleTaps >= 10) {
            // The tap counter resets on every toggle, so each further ten taps flips the mode
            // again. The groups are re-rendered to reflect the new mode.
            activity.titleTaps = 0;
            boolean debug = activity.getPrefs().getBoolean("debug_mode", false);
            activity.getPrefs().edit().putBoolean("debug_mode", !debug).apply();
            activity.showMessage(!debug
                    ? "\u0420\u0435\u0436\u0438\u043c \u043e\u0442\u043b\u0430\u0434\u043a\u0438 \u0432\u043a\u043b\u044e\u0447\u0451\u043d"
                    : "\u0420\u0435\u0436\u0438\u043c \u043e\u0442\u043b\u0430\u0434\u043a\u0438 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d");
            activity.renderGroups(activity.allGroups);
        }
    }

    public static void loadGroups(MainActivity activity, JSONArray cachedGroups) {
        try {
            JSONArray groups = new JSONArray(activity.api.request("GET", "/api/v1/groups", null, false, false));
            // Groups are saved before rendering. On failure, the cached list passed in by the
            // caller is used for the offline fallback.
            activity.store.saveGroups(groups);
            activity.runOnUiThread(new GroupsUiTask(activity, groups, 0));
        } catch (Exception e) {
            activity.runOnUiThread(new GroupsErrorUiTask(activity, e, cachedGroups, 0));
        }
    }

    public static void refreshActiveCall(MainActivity activity) {
        // Refreshing needs both a group and a known call id. Otherwise no thread is started.
        if (!activity.currentGroupId.isEmpty() && !activity.currentActiveCallId.isEmpty()) {
            new Thread(new MainActivityTask5(activity, 14)).start();
        }
    }

    public static String formatFileSize(long size) {
        // Zero or negative sizes produce an empty suffix, so no size is shown.
        if (size <= 0L) {
            return "";
        }
        if (size < 1024L) {
            return " \u00b7 " + size + " \u0411";
        }
        // Kilobytes use integer division, so 1536 bytes shows as 1 KB. From 1 MiB up, one decimal
        // is shown, for example 1572864 bytes shows as 1.5 MB.
        if (size < 1048576L) {
            return " \u00b7 " + size / 1024L + " \u041a\u0411";
        }
        // Locale.US fixes the decimal point as a dot whatever the device locale.
        return " \u00b7 ".concat(String.format(Locale.US, "%.1f \u041c\u0411", Double.valueOf(size / 1024.0 / 1024.0)));
    }
}
