/*
 * Runs the whole messenger UI inside one activity. The welcome form, group list, chat, members,
 * profile and settings screens are each built in code on a fresh root layout, and saveUiScreen
 * stores which one is showing so onCreate and openScreen can bring it back after a restart.
 * Network calls run on plain worker threads through the API client; results are written to the
 * local ChatDatabase and then posted to the UI thread with runOnUiThread. Many static helpers take
 * the activity as their first argument so small task and listener classes can reach its private
 * state. Sent messages are queued in the database outbox before the request and retried by a
 * handler timer or a scheduled worker, while call state from socket events and call endpoints is
 * mirrored into the store, preferences and a join banner in the open chat.
 */
package ru.brateria;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.StringHelper;

/**
 * Экран авторизации, список чатов и активный чат.
 *
 * Chat screen host: builds the group list and chat views in code and keeps per-chat state (unread
 * focus, search, pending files, shared content) in fields that openChat resets.
 *
 * Hosts the chat UI on one activity. Pending picks, shares, invites and saves live in fields until
 * a session or result consumes them; handler runnables are re-posted on resume and cancelled on
 * stop.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request codes for permission prompts and activity results. Several names share a value: 78
     * for both camera permission constants, 704 for TAKE_AVATAR, REQUEST_CAPTURE_AVATAR and
     * REQUEST_CAMERA, and likewise for 701, 702, 703 and 705. launchCamera starts the capture with
     * REQUEST_CAPTURE_AVATAR while onActivityResult tests REQUEST_CAMERA, so the photo result is
     * recognised only while the two stay equal; the same holds for the camera permission pair.
     */
    private static final int CAMERA_PERMISSION = 78;
    private static final int NOTIFICATION_PERMISSION = 77;
    private static final int PICK_AVATAR = 702;
    private static final int PICK_DOCUMENTS = 705;
    private static final int PICK_FILES = 701;
    private static final int SAVE_ATTACHMENT = 703;
    private static final int TAKE_AVATAR = 704;
    private static final int REQUEST_CAPTURE_AVATAR = 704;
    /**
     * Screen names passed to saveUiScreen and stored under ui_screen. openScreen,
     * handleBackPressed and onGroupsLoaded compare the stored value against these same literal
     * strings, so a renamed screen has to change in every one of those comparisons.
     */
    private static final String SCREEN_WELCOME = "welcome";
    private static final String SCREEN_JOIN = "join";
    private static final String SCREEN_MEMBERS = "members";
    private static final String SCREEN_SETTINGS = "settings";
    private static final String SCREEN_PROFILE = "profile";
    private static final String SCREEN_NOTIFICATIONS = "notifications";
    /**
     * Delay before the first message poll that openChat schedules; onResume instead posts the
     * poller at once after removing any copy already queued.
     */
    private static final int MESSAGE_POLL_MS = 4000;
    private static final int CAMERA_PERMISSION_REQUEST = 78;
    /**
     * Preference keys: avatar_id is the signed-in user's avatar, avatar_user_ followed by a user
     * id holds the last known avatar of that user for resolveAvatarId, and theme holds light, dark
     * or system for applyUserTheme.
     */
    private static final String PREF_AVATAR_ID = "avatar_id";
    private static final String PREF_AVATAR_USER_PREFIX = "avatar_user_";
    private static final String PREF_THEME = "theme";
    private static final int REQUEST_CAMERA = 704;
    private static final int REQUEST_PICK_MEDIA = 705;
    /**
     * onActivityResult routes 702 to the avatar upload, and 701 together with 705 from
     * openFilePicker to the pending file list.
     */
    static final int REQUEST_PICK_AVATAR = 702;
    static final int REQUEST_PICK_FILE = 701;
    private static final int REQUEST_SAVE_ATTACHMENT = 703;
    /**
     * Banner added near the top of the chat root by updateCallBanner. It is set back to null
     * whenever a new root is built, because the old view belongs to the discarded layout;
     * updateCallBanner then builds a fresh one for the new layout.
     */
    private LinearLayout activeCallBanner;
    /**
     * Whether the current user appears in the active call's participants, set through containsUser
     * or from loadActiveCall. updateCallBanner removes the banner while this is false, and
     * startCall clears it at once so the banner goes away before the server answers.
     */
    private boolean activeCallJoinable;
    private BrateRiaClient api;
    private TextView attachmentStatus;
    /**
     * Media and avatar cache built in onCreate; used for thumbnails, full images, avatars, file
     * export and storing uploaded bytes.
     */
    private MediaCache attachments;
    /**
     * Content URI the camera app writes the avatar photo to; onActivityResult reads it from this
     * field rather than from the result intent.
     */
    private Uri cameraUri;
    private LinearLayout chatSearchBar;
    /**
     * Position inside the current chat search matches; reset to 0 on every new query and wrapped
     * around by moveChatSearch.
     */
    private int chatSearchIndex;
    private EditText chatSearchInput;
    private boolean chatSearchOpen;
    private TextView chatSearchStatus;
    private LinearLayout chatSearchTools;
    /**
     * Chat header row; openChatSearch hides it and shows the search bar and tools in its place,
     * and closeChatSearch reverses that.
     */
    private LinearLayout chatTitleBar;
    /**
     * Status line on the welcome screen. It keeps pointing at that view after other screens
     * replace the root, so it is null only until showWelcome has run once.
     */
    private TextView connectionView;
    /**
     * Reply or edit strip above the composer; handleMessageMenuAction shows it and
     * clearReplyContext hides it.
     */
    private LinearLayout contextBar;
    private TextView contextBody;
    private TextView contextTitle;
    /**
     * Set when files are picked or restored before a chat composer exists; openChat then keeps
     * pendingFiles instead of clearing them and redraws the list after building the composer.
     */
    private boolean deferredPendingFiles;
    private TextView errorView;
    /**
     * read_seq of the group when it was opened; renderMessages anchors on the first stored message
     * whose group_seq is greater.
     */
    private long focusReadSeq;
    /**
     * unread_count of the group when it was opened; used to count back from the end of the loaded
     * messages when no message past focusReadSeq is loaded.
     */
    private int focusUnreadCount;
    /**
     * True from openChat until the unread anchor has been reached; while set, scroll events and
     * finished thumbnails leave stickToBottom alone.
     */
    private boolean focusUnreadPending;
    private ScrollView groupListScroll;
    /**
     * One-shot flag: the next renderGroups consumes it and posts keyboard focus to the newly built
     * search field.
     */
    private boolean groupSearchArmKeyboard;
    private int groupSearchIndex;
    private EditText groupSearchInput;
    private boolean groupSearchOpen;
    private TextView groupSearchStatus;
    /**
     * Keeps refreshGroups to one group-list request at a time; cleared when the result or the
     * failure comes back.
     */
    private boolean groupsRefreshInFlight;
    /**
     * Set once the first history sync of the open chat has finished or failed; until then
     * renderMessages keeps waiting for an unread anchor instead of scrolling to the bottom.
     */
    private boolean historySyncDone;
    private EditText inviteInput;
    /**
     * Keyboard height seen by the previous insets pass; applyWindowInsets compares the new height
     * against it so the scroll to the bottom fires once per opening.
     */
    private int lastImeBottom;
    private AlertDialog memberDialog;
    private LinearLayout memberList;
    private EditText messageInput;
    private LinearLayout messageList;
    private ScrollView messageScroll;
    private EditText nameInput;
    /**
     * True while a delayed outbox retry is posted on the handler, so repeated failures do not
     * stack timers.
     */
    private boolean outboxRetryArmed;
    private LinearLayout pendingFilesView;
    /**
     * A history sync asked for while another was running; flushPendingHistory starts it
     * afterwards. pendingHistoryFull is set if any of the merged requests asked for a full sync
     * from sequence 0.
     */
    private boolean pendingHistory;
    private boolean pendingHistoryFull;
    /**
     * group_seq of the newest stored message in the last render; sent as the read position when
     * the list reaches the bottom or the unread anchor.
     */
    private long pendingReadSequence;
    /**
     * Copy of the attachment waiting for the save-as document picker, kept with
     * pendingSaveGroupId; both are cleared when the picker result arrives, whatever the result is.
     */
    private JSONObject pendingSaveAttachment;
    /**
     * Set when a render wanted the bottom while thumbnails were still loading; onThumbnailLoaded
     * pins the list once the in-flight count reaches zero.
     */
    private boolean pinAfterThumbnails;
    private ImageView profileAvatarView;
    private ProgressBar progress;
    /**
     * True while syncMessages runs for the open chat; refreshHistory queues further requests
     * instead of starting a second sync.
     */
    private boolean refreshInFlight;
    private LinearLayout root;
    private ImageButton sendButton;
    /**
     * The members screen shows only the first 10 members until expandMembers sets this.
     */
    private boolean showAllMembers;
    private boolean showingBackgroundSettings;
    private GroupSocketClient socket;
    private ChatDatabase store;
    /**
     * Incremented by each full message render. Thumbnail callbacks carry the epoch they started in
     * and are ignored when it no longer matches, so loads from discarded rows do not lower
     * thumbnailsInFlight.
     */
    private int thumbnailEpoch;
    /**
     * Thumbnail loads started by the current render and not yet reported; while above zero, scroll
     * events do not change stickToBottom.
     */
    private int thumbnailsInFlight;
    /**
     * Taps on the group list title, counted toward the debug toggle in onTitleTapped.
     */
    private int titleTaps;
    /**
     * Update flags: one check runs at a time, the prompt is shown at most once per activity
     * instance, and one download runs at a time.
     */
    private boolean updateCheckRunning;
    private boolean updateDownloadRunning;
    private boolean updatePromptShown;
    /**
     * Checked before each file, after the last one and inside the progress callback;
     * removePendingFile sets it during an upload, which makes sendMessage stop with
     * upload_cancelled.
     */
    private boolean uploadCancelled;
    private boolean uploading;
    /**
     * Created on the main thread with the no-argument constructor, so posted work runs on the main
     * looper; the pollers, presence pulse, outbox retry timer and several UI tasks all go through
     * it.
     */
    private final Handler handler = new Handler();
    /**
     * An empty string, never null, means no group, no user or no call; checks throughout use
     * isEmpty().
     */
    private String currentGroupId = "";
    private String currentGroupName = "";
    private String currentActiveCallId = "";
    private String currentUserId = "";
    private String currentDisplayName = "";
    private String pendingAttachmentMessageId = "";
    /**
     * Name of the screen now shown; written only by saveUiScreen. It starts as groups, and
     * onResume starts the group poller whenever it reads groups and no chat is open.
     */
    private String currentScreen = "groups";
    private String currentAvatarId = "";
    /**
     * Whether new content should keep the list at the bottom; updateStickToBottom derives it from
     * scrolling, while anchor scrolls and chat search turn it off.
     */
    private boolean stickToBottom = true;
    /**
     * Signature of the last rendered message list; renderMessages skips the rebuild when it
     * matches, and clearing it forces the next render to rebuild.
     */
    private String lastMessageFingerprint = "";
    /**
     * Update waiting for the user to allow installs from this app; onResume retries it once that
     * permission is granted.
     */
    private String pendingUpdateUrl = "";
    private String pendingUpdateSha = "";
    /**
     * User id to avatar id. A concurrent map because worker threads such as uploadAvatar and
     * refreshCurrentUser write it through cacheAvatar while the UI thread reads it in
     * resolveAvatarId.
     */
    private final Map<String, String> knownAvatars = new ConcurrentHashMap<>();
    /**
     * Invite token from a deep link or the invite field; sent with createSession and cleared once
     * the session or the join succeeds.
     */
    private String pendingInvite = "";
    private String pendingSaveGroupId = "";
    /**
     * Composer context: replyToId with its author and snippet is set by Reply, editingMessageId by
     * Edit. Each action clears the other's fields, and clearReplyContext clears all four.
     */
    private String replyToId = "";
    private String replyAuthor = "";
    private String replySnippet = "";
    private String editingMessageId = "";
    /**
     * Presence heartbeat runnable; posted in onResume and removed in onStop.
     */
    private final Runnable presencePulse = new PresenceHeartbeatTask(this);
    /**
     * Id of the message row being scrolled to; while set, scroll events leave stickToBottom alone
     * and scrollToAnchor keeps retrying until the row is laid out.
     */
    private String scrollAnchorId = "";
    /**
     * buildGroupsSignature of the rendered group list; a background refresh with the same
     * signature leaves the screen untouched, keeping its scroll position and open search.
     */
    private String groupsFingerprint = "";
    // Автообновление списка групп каждые 5 сек; запускается только на экране групп.
    private final Runnable groupsRefresher = new GroupsRefreshTask(this);
    /**
     * Client ids with a send in progress; add returning false stops a second thread from sending
     * the same outbox item. It is concurrent because worker threads remove ids from it in
     * sendOutboxMessage's finally block.
     */
    private final Set<String> outboxSending = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Keys of call arrivals already logged; entries are only added, so each key is logged at most
     * once for the life of the activity.
     */
    private final Set<String> callArrivalLog = new HashSet<>();
    // Поиск по группам: только по локальному кэшу (названия групп + сообщения).
    private JSONArray allGroups = new JSONArray();
    /**
     * Group list search text; filterGroups matches it case-insensitively against names, status
     * lines and cached messages.
     */
    private String groupSearchQuery = "";
    /**
     * Chat search text; createMessageView highlights it, and the render fingerprint includes it so
     * a new query forces a rebuild.
     */
    private String chatSearchQuery = "";
    /**
     * Number of stored messages at the last render, -1 before the first; a render with more
     * messages while the user is near the bottom scrolls down.
     */
    private int lastRenderedMessageCount = -1;
    /**
     * True until the first render of the opened chat; that render always rebuilds, even with a
     * matching fingerprint, and scrolls to the bottom when there is no anchor.
     */
    private boolean chatInitialRender = true;
    /**
     * Files chosen for the next message: at most 20, no duplicate URIs, and none whose reported
     * size is over 25 MB (see addPendingFile).
     */
    private final ArrayList<PendingFile> pendingFiles = new ArrayList<>();
    /**
     * Letter avatars keyed by letter, avatar key and colour; this LruCache counts entries, so it
     * holds up to 128 bitmaps.
     */
    private final LruCache<String, Bitmap> generatedAvatars = new LruCache<>(128);
    // Данные, принятые через «Поделиться», ждут выбора группы.
    private final ArrayList<Uri> pendingShareUris = new ArrayList<>();
    /**
     * Text received through a share intent; openChat copies it into the composer and then clears
     * it.
     */
    private String pendingShareText = "";
    /**
     * Message poll runnable. openChat posts it after MESSAGE_POLL_MS, onResume re-posts it for an
     * open chat, and createRootLayout removes it, so the poller stops whenever another screen is
     * built.
     */
    private final Runnable refresher = new MessagePollTask(this);

    /**
     * Runs on the UI thread: checks the invite field and hands the trimmed code to a background
     * task; an empty field only shows an error and starts no request.
     */
    public static void joinByInvite(MainActivity activity) {
        String code = activity.inviteInput.getText().toString().trim();
        if (code.isEmpty()) {
            activity.errorView.setText("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043a\u043e\u0434 \u0438\u043b\u0438 \u0441\u0441\u044b\u043b\u043a\u0443 \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u044f.");
        } else {
            activity.setLoading(true);
            new Thread(new MainActivityStringTask(activity, code, 1)).start();
        }
    }

    /**
     * Marks the welcome screen's status line as reachable; does nothing before showWelcome has
     * created connectionView.
     */
    public static void showServerReachable(MainActivity activity) {
        TextView connectionView = activity.connectionView;
        if (connectionView != null) {
            connectionView.setText("\u0412\u0435\u0440\u0441\u0438\u044f 0.9.19 \u00b7 \u0441\u0435\u0440\u0432\u0435\u0440 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d");
            activity.connectionView.setTextColor(activity.getColor(ColorResources.success));
        }
    }

    /**
     * Any value other than light or dark, including null or system, follows the device night mode.
     * onCreate calls it before any layout is built.
     */
    public static void applyUserTheme(String theme) {
        if ("light".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if ("dark".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    /**
     * Trims, turns slashes, backslashes and control characters into underscores, and refuses empty
     * names and dot paths. Example: " a/b\c " becomes "a_b_c"; null, "", "." and ".." become
     * "file"; a 200-character name is cut to its first 120 characters.
     */
    public static String sanitizeFileName(String name) {
        String result;
        if (name == null) {
            result = "";
        } else {
            result = name.trim().replaceAll("[\\\\/\\p{Cntrl}]", "_");
        }
        if (result.isEmpty() || result.equals(".") || result.equals("..")) {
            result = "file";
        }
        return result.length() > 120 ? result.substring(0, 120) : result;
    }

    /**
     * Makes sure the settings screen is under the dialog, then shows a single-choice list. The
     * checked row is 1 when the stored theme is light, 2 when it is dark and 0 otherwise;
     * ThemeChoiceListener receives the chosen index.
     */
    public static void showThemePicker(MainActivity activity) {
        if (activity.root == null || !"settings".equals(activity.currentScreen)) {
            activity.showSettings();
        }
        activity.saveUiScreen("settings");
        String[] themes = {"\u0421\u0438\u0441\u0442\u0435\u043c\u043d\u0430\u044f",
                "\u0421\u0432\u0435\u0442\u043b\u0430\u044f", "\u0422\u0451\u043c\u043d\u0430\u044f"};
        int checked = "light".equals(activity.getPrefs().getString("theme", "system")) ? 1
                : "dark".equals(activity.getPrefs().getString("theme", "system")) ? 2 : 0;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle("\u0422\u0435\u043c\u0430 \u043e\u0444\u043e\u0440\u043c\u043b\u0435\u043d\u0438\u044f");
        builder.setSingleChoiceItems(themes, checked, new ThemeChoiceListener(activity, 0));
        builder.setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", new DismissClickListener(0));
        AlertDialog dialog = builder.create();
        dialog.show();
        // The button is read after show(), when the dialog's buttons exist; the null check covers
        // a dialog without that button.
        TextView label = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (label != null) {
            label.setAllCaps(false);
        }
    }

    /**
     * Empties all cached media, then shows a notice; showMessage posts to the UI thread, so this
     * works from any thread.
     */
    public static void clearMediaCache(MainActivity activity) {
        activity.attachments.clearAll();
        activity.showMessage("\u041a\u044d\u0448 \u043e\u0447\u0438\u0449\u0435\u043d");
    }

    /**
     * Worker-thread body: fetches the members, stores them for the group and posts a UI task with
     * the same array; any failure posts the error task with mode 5.
     */
    public static void loadMembers(MainActivity activity, String groupId) {
        try {
            JSONArray members = new JSONArray(activity.api.executeRequest("GET", "/api/v1/groups/" + groupId + "/members", null, false,
                    false));
            activity.store.updateGroupMembers(groupId, members);
            activity.runOnUiThread(new ChatListLoadTask(activity, groupId, members, 0));
        } catch (Exception e) {
            activity.runOnUiThread(new MainActivityErrorTask(activity, e, 5));
        }
    }

    /**
     * Scrolls only while stickToBottom is set, and reveals the list either way, since openChat
     * creates it invisible. The target is content height minus viewport, floored at 0: content
     * 2400 with viewport 900 gives 1500, and content 500 gives 0.
     */
    public static void scrollToBottom(MainActivity activity) {
        ViewGroup messageScroll = activity.messageScroll;
        if (messageScroll != null && messageScroll.getChildCount() != 0 && activity.stickToBottom) {
            View content = activity.messageScroll.getChildAt(0);
            activity.messageScroll.scrollTo(0, Math.max(0, content.getHeight() - activity.messageScroll.getHeight()));
            activity.showMessageScroll();
        } else {
            activity.showMessageScroll();
        }
    }

    /**
     * Worker-thread body: reads /me and posts the user and avatar ids to the UI. A missing id
     * keeps currentUserId; any failure is ignored and nothing is posted.
     */
    public static void loadProfile(MainActivity activity) {
        try {
            JSONObject profile = new JSONObject(activity.api.executeRequest("GET", "/api/v1/me", null, false, false));
            String avatarId = profile.optString("avatar_id", "");
            String userId = profile.optString("id", activity.currentUserId);
            activity.runOnUiThread(new MainActivityStringPairTask(activity, userId, avatarId, 0));
        } catch (Exception e) {}
    }

    /**
     * Replaces the profile picture with the letter placeholder that createAvatarView builds
     * without ids, so no network avatar is bound.
     */
    public static void onAvatarRemoved(MainActivity activity) {
        ImageView profileAvatarView = activity.profileAvatarView;
        if (profileAvatarView != null) {
            profileAvatarView.setImageDrawable(activity.createAvatarView("?", null, null, false).getDrawable());
        }
        activity.showMessage("\u0410\u0432\u0430\u0442\u0430\u0440 \u0443\u0434\u0430\u043b\u0451\u043d");
    }

    /**
     * Shows every member, not just the first 10, and redraws the list in place.
     */
    public static void expandMembers(MainActivity activity, JSONArray members) {
        activity.showAllMembers = true;
        activity.renderMembers(members);
    }

    /**
     * Worker-thread body that decides whether the group has a live call. The call counts as ended
     * when the response is blank, holds no call object or has status ended; then the call id is
     * empty and joinable is false. Otherwise joinable means the current user is listed among the
     * participants. The result goes to applyActiveCall on the UI thread.
     */
    public static void loadActiveCall(MainActivity activity, String groupId) {
        try {
            String response = activity.api.executeRequest("GET", "/api/v1/groups/" + groupId + "/calls", null, false, false);
            JSONObject object = BrateRiaClient.parseJsonObject(response);
            JSONObject call = CallPayloadParser.getCallObject(object);
            boolean ended;
            if (!CallPayloadParser.isBlankValue(response) && call != null && !"ended".equals(call.optString("status"))) {
                ended = false;
            } else {
                ended = true;
            }
            String callId = !ended && call != null ? call.optString("id", "") : "";
            JSONArray participants = CallPayloadParser.getParticipants(object);
            boolean joined = !ended && containsUser(activity.currentUserId, participants);
            boolean callEnded = ended;
            boolean joinable = joined;
            activity.runOnUiThread(() -> applyActiveCall(activity, groupId, callId, callEnded, joinable));
        } catch (Exception e) {}
    }

    /**
     * Joins the current call again and opens the call screen from the join response; failures post
     * the error task with mode 8.
     */
    public static void refreshCall(MainActivity activity) {
        try {
            activity.startCallFromResponse(activity.joinCall(activity.currentGroupId, activity.currentActiveCallId));
        } catch (Exception e) {
            activity.runOnUiThread(new MainActivityErrorTask(activity, e, 8));
        }
    }

    /**
     * Ignored while an unread focus, an anchor scroll or thumbnail loading is placing the list, so
     * those programmatic scrolls do not change the flag. Example: content 3000px, viewport 1000px
     * and scrollY 1950 leave 50px below the view, which is less than 80dp on any density, so the
     * list sticks.
     */
    public static void updateStickToBottom(MainActivity activity, int scrollY) {
        if (activity.messageScroll.getChildCount() != 0 && !activity.focusUnreadPending
                && activity.scrollAnchorId.isEmpty() && activity.thumbnailsInFlight <= 0 && !activity.pinAfterThumbnails) {
            // Stay pinned to the bottom while the view is within 80dp of the end.
            activity.stickToBottom = activity.messageScroll.getChildAt(0).getHeight()
                    - (activity.messageScroll.getHeight() + scrollY) < ViewFactory.dp(activity, 80);
        }
    }

    /**
     * Progress callback of the file upload. Once removePendingFile has set uploadCancelled, it
     * throws upload_cancelled out of the callback. The percentage divides by at least 1 so a zero
     * total does not divide by zero; 512 of 2048 bytes shows 25%.
     */
    public static void onUploadProgress(MainActivity activity, PendingFile file, long sent, long total) {
        if (activity.uploadCancelled) {
            throw new IllegalStateException("upload_cancelled");
        }
        activity.postUiText("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 " + file.name + ": " + sent * 100L / Math.max(1L, total)
                + "%");
    }

    /**
     * UI-thread handler for a failed start-up load. An auth error or a rejected session returns to
     * welcome; otherwise cached groups are shown with a notice, and with no cache the error screen
     * shows the reason from describeError.
     */
    public static void onGroupsLoadFailed(MainActivity activity, Exception e, JSONArray cachedGroups) {
        activity.setLoading(false);
        if (!(e instanceof AuthRequiredException) && !activity.getPrefs().getBoolean("session_rejected", false)) {
            if (cachedGroups.length() > 0) {
                activity.renderGroups(cachedGroups);
                activity.showMessage("\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c. \u041f\u043e\u043a\u0430\u0437\u0430\u043d\u044b \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 \u0447\u0430\u0442\u044b.");
            } else {
                activity.showErrorScreen();
                activity.errorView.setText(describeError(e));
            }
        } else {
            activity.showWelcome();
        }
    }

    /**
     * Checks the profile name field on the UI thread and saves the trimmed name on a worker
     * thread; an empty name only shows an error.
     */
    public static void saveDisplayName(MainActivity activity) {
        String name = activity.nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            activity.errorView.setText("\u0423\u043a\u0430\u0436\u0438\u0442\u0435 \u043e\u0442\u043e\u0431\u0440\u0430\u0436\u0430\u0435\u043c\u043e\u0435 \u0438\u043c\u044f.");
        } else {
            activity.setLoading(true);
            new Thread(new MainActivityStringTask(activity, name, 4)).start();
        }
    }

    /**
     * Records an outgoing-call timestamp for the group and drops the older outgoing marker, hides
     * the join banner at once by clearing activeCallJoinable, and starts the call request on a
     * worker thread. Does nothing while no chat is open.
     */
    public static void startCall(MainActivity activity) {
        if (!activity.currentGroupId.isEmpty()) {
            String currentGroupId = activity.currentGroupId;
            // The outgoing timestamp is written and the old boolean outgoing flag cleared only for
            // a group id that is not blank.
            if (!CallPrefs.isBlank(currentGroupId)) {
                activity.getSharedPreferences("brateria", 0).edit()
                        .putLong("call_outgoing_at_" + currentGroupId, System.currentTimeMillis())
                        .remove(CallPrefs.outgoingKey(currentGroupId)).apply();
            }
            activity.activeCallJoinable = false;
            activity.updateCallBanner();
            new Thread(new MainActivityStringTask(activity, currentGroupId, 10)).start();
        }
    }

    /**
     * Lowercases both sides with the default locale before the substring test. Null on either side
     * is no match; an empty query matches any non-null text.
     */
    public static boolean containsIgnoreCase(String text, String query) {
        if (text != null && query != null) {
            return text.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()));
        }
        return false;
    }

    /**
     * Opens group search with keyboard focus armed, redrawing the full list so the search bar
     * appears.
     */
    public static void openGroupSearch(MainActivity activity) {
        activity.groupSearchOpen = true;
        activity.groupSearchArmKeyboard = true;
        activity.renderGroups(activity.allGroups);
    }

    /**
     * Builds a plain-text report, a header with the app version and Android SDK level followed by
     * the message of each debug log entry on its own line, and hands it to the share chooser.
     * Entries that are not objects are skipped; a missing share target only shows a notice.
     */
    public static void sendDiagnosticsReport(MainActivity activity) {
        StringBuilder builder = new StringBuilder("BrateRiaRu 0.9.19\nAndroid " + Build.VERSION.SDK_INT + "\n\n");
        JSONArray entries = activity.store.getDebugLogs();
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
        try {
            activity.startActivity(Intent.createChooser(intent,
                    "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043e\u0442\u0447\u0451\u0442"));
        } catch (Exception e) {
            activity.showMessage("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u043e\u0442\u0447\u0451\u0442\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430");
        }
    }

    /**
     * Ends the upload state and reports the reason. pendingFiles and pendingAttachmentMessageId
     * are left as they are, so sending again retries the same files under the same client id.
     */
    public static void onUploadFailed(MainActivity activity, Exception e) {
        activity.uploading = false;
        activity.postUiText("\u0412\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u044b: "
                + describeException(e));
        activity.showMessage("\u0412\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u044b. \u0424\u0430\u0439\u043b\u044b \u043e\u0441\u0442\u0430\u043b\u0438\u0441\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u044b.");
    }

    public static void saveAttachmentAs(MainActivity activity, JSONObject attachment) {
        String currentGroupId = activity.currentGroupId;
        try {
            activity.pendingSaveGroupId = currentGroupId;
            // The attachment is copied through its JSON text, so later changes to the message
            // object do not alter what is saved.
            String contentType = (activity.pendingSaveAttachment = new JSONObject(attachment.toString()))
                    .optString("content_type", "application/octet-stream");
            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType(contentType.isEmpty() ? "*/*" : contentType);
            intent.putExtra("android.intent.extra.TITLE", sanitizeFileName(activity.pendingSaveAttachment.optString("name", "file")));
            activity.startActivityForResult(intent, REQUEST_SAVE_ATTACHMENT);
        } catch (Exception e) {
            activity.pendingSaveGroupId = "";
            activity.pendingSaveAttachment = null;
            activity.showMessage("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u0444\u0430\u0439\u043b\u0430");
        }
    }

    /**
     * Redraws only when the change is for the open chat and the chat screen is showing; changes
     * for other groups are dropped here.
     */
    public static void onMessagesChanged(MainActivity activity, String groupId) {
        if (groupId.equals(activity.currentGroupId) && "chat".equals(activity.currentScreen)) {
            activity.renderMessages();
        }
    }

    /**
     * Same fallback order as onGroupsLoadFailed, but for the open chat: stored messages are
     * rendered with an offline notice, and only an empty chat switches to the error screen.
     */
    public static void onMessagesLoadFailed(MainActivity activity, Exception e) {
        if (!(e instanceof AuthRequiredException) && !activity.getPrefs().getBoolean("session_rejected", false)) {
            if (activity.store.getMessages(activity.currentGroupId).length() > 0) {
                activity.showMessage("\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c. \u041f\u043e\u043a\u0430\u0437\u0430\u043d \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0439 \u0447\u0430\u0442.");
                activity.renderMessages();
            } else {
                activity.showErrorScreen();
                activity.errorView.setText(describeError(e));
            }
        } else {
            activity.showWelcome();
        }
    }

    /**
     * Short one-line description for status lines and logs: the simple class name, then " · " and
     * the message with newlines turned into spaces, cut to 160 characters. Example:
     * IOException("timed\nout") gives "IOException · timed out"; a null or empty message gives
     * just "IOException".
     */
    public static String describeException(Exception e) {
        String message = e.getMessage();
        String empty = "";
        String detail;
        if (message == null) {
            detail = "";
        } else {
            detail = e.getMessage().replace('\n', ' ');
        }
        if (detail.length() > 160) {
            detail = detail.substring(0, 160);
        }
        return new StringBuilder().append(e.getClass().getSimpleName())
                .append(!detail.isEmpty() ? " \u00b7 ".concat(detail) : empty).toString();
    }

    /**
     * Retry action for a failed thumbnail: hides the button, clears the shared failure flag and
     * counts one more load in flight, since the new attempt reports through the same callback
     * again.
     */
    public static void loadThumbnail(MainActivity activity, Button button, boolean[] pending, ImageView view, JSONObject attachment,
            DownloadCallback callback) {
        button.setEnabled(false);
        button.setVisibility(View.GONE);
        pending[0] = false;
        activity.thumbnailsInFlight++;
        activity.attachments.bindThumbnail(view, activity.currentGroupId, attachment, callback);
    }

    /**
     * Handler timer body: clears the arm flag first so a failure during this resend can arm the
     * next timer, then resends the whole outbox unless the activity is finishing or workers are
     * unavailable.
     */
    public static void retryOutbox(MainActivity activity) {
        activity.outboxRetryArmed = false;
        if (Workers.isAvailable() && !activity.isFinishing()) {
            activity.resendQueuedMessages();
        }
    }

    /**
     * Applies a members result only while the members screen of the same group is showing, so a
     * late reply after leaving the screen is dropped.
     */
    public static void onMembersLoaded(MainActivity activity, String groupId, JSONArray members) {
        if ("members".equals(activity.currentScreen) && groupId.equals(activity.currentGroupId)) {
            activity.renderMembers(members);
        }
    }

    /**
     * Counts title taps; the tenth flips debug_mode, resets the count and redraws the groups so
     * the debug notice line appears or disappears.
     */
    public static void onTitleTapped(MainActivity activity) {
        // Ten taps on the title toggle debug mode.
        if (++activity.titleTaps >= 10) {
            activity.titleTaps = 0;
            boolean debug = activity.getPrefs().getBoolean("debug_mode", false);
            activity.getPrefs().edit().putBoolean("debug_mode", !debug).apply();
            activity.showMessage(!debug
                    ? "\u0420\u0435\u0436\u0438\u043c \u043e\u0442\u043b\u0430\u0434\u043a\u0438 \u0432\u043a\u043b\u044e\u0447\u0451\u043d"
                    : "\u0420\u0435\u0436\u0438\u043c \u043e\u0442\u043b\u0430\u0434\u043a\u0438 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d");
            activity.renderGroups(activity.allGroups);
        }
    }

    /**
     * Worker-thread load of the group list. The cached list is passed through to the failure task
     * so the screen can fall back to it when the request fails.
     */
    public static void loadGroups(MainActivity activity, JSONArray cachedGroups) {
        try {
            JSONArray groups = new JSONArray(activity.api.executeRequest("GET", "/api/v1/groups", null, false, false));
            activity.store.syncGroups(groups);
            activity.runOnUiThread(new GroupsUiTask(activity, groups, 0));
        } catch (Exception e) {
            activity.runOnUiThread(new ChatLoadFailureTask(activity, e, cachedGroups, 0));
        }
    }

    /**
     * Starts a rejoin on a worker thread only when a chat with a known active call is open.
     */
    public static void refreshActiveCall(MainActivity activity) {
        if (!activity.currentGroupId.isEmpty() && !activity.currentActiveCallId.isEmpty()) {
            new Thread(new MainActivityTask(activity, 14)).start();
        }
    }

    /**
     * Returns a suffix that starts with a separator, for appending to a file name; zero or
     * negative sizes give "". Below 1024 the raw byte count is shown, below 1048576 whole
     * kibibytes (2048 gives 2), otherwise mebibytes with one decimal formatted with Locale.US so
     * the decimal mark is a dot (3670016 gives 3.5).
     */
    public static String formatFileSize(long size) {
        if (size <= 0L) {
            return "";
        }
        if (size < 1024L) {
            return " \u00b7 " + size + " \u0411";
        }
        if (size < 1048576L) {
            return " \u00b7 " + size / 1024L + " \u041a\u0411";
        }
        return " \u00b7 ".concat(String.format(Locale.US, "%.1f \u041c\u0411", Double.valueOf(size / 1024.0 / 1024.0)));
    }

    /**
     * Worker-thread send of one outbox item. Only UUID-shaped client ids (any case, version digit
     * 1 to 8, variant 8, 9, a or b) are sent as they are; any other id is replaced with a random
     * UUID and the outbox row is renamed first, so later retries use the new id. Success removes
     * the row and stores the returned message; a conflict stores the message the server already
     * has; other errors mark the row failed and arrange a retry.
     */
    public static void sendOutboxMessage(MainActivity activity, String clientId, JSONObject item) {
        String id =
                clientId.matches(
                                "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
                        ? clientId
                        : UUID.randomUUID().toString();
        try {
            if (!id.equals(clientId)) {
                // The new id joins outboxSending so a resend started meanwhile skips the renamed
                // row.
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
            // The response may wrap the message in another object; the inner one is used when
            // present.
            JSONObject nested = InviteUtils.extractMessage(msg);
            if (nested != null) msg = nested;
            // The outbox row is removed first; the reply is stored only when it looks like a
            // message, and DeferredRefresh is told whether anything was stored.
            activity.store.removeOutboxMessage(id);
            boolean stored = InviteUtils.isMessage(msg) && activity.store.saveMessage(msg);
            activity.runOnUiThread(new DeferredRefresh(activity, stored, 0));
        } catch (Exception error) {
            // Ошибка авторизации проверяется раньше HTTP-статуса.
            if (error instanceof AuthRequiredException) {
                activity.runOnUiThread(new MainActivityTask(activity, 28));
            } else if (error instanceof ApiHttpException
                    && AuthJsonUtils.isConflictError(
                            ((ApiHttpException) error).status,
                            ((ApiHttpException) error).body)) {
                // For a status and body that AuthJsonUtils counts as a conflict, the row is
                // dropped and the message carried in the error body, if there is one, is stored in
                // its place.
                ApiHttpException conflict = (ApiHttpException) error;
                activity.store.removeOutboxMessage(id);
                JSONObject existing =
                        InviteUtils.extractMessage(BrateRiaClient.parseJsonObject(conflict.body));
                boolean stored = existing != null && activity.store.saveMessage(existing);
                activity.runOnUiThread(new DeferredRefresh(activity, stored, 1));
            } else {
                // attempts is read from the item as it was queued, before markOutboxFailed records
                // this failure, so the UI task with mode 9 is posted only for an item's first
                // failure.
                int attempts = item.optInt("attempts", 0);
                activity.store.markOutboxFailed(id, describeException(error));
                activity.store.logDebug("error", "outbox: " + describeException(error));
                // Only one in-process retry timer is armed at a time; outboxRetryArmed stays set
                // until retryOutbox runs. When an immediate retry is not allowed, retry is handed to
                // the scheduled worker instead.
                if (Workers.canRetryNow()) {
                    if (!activity.outboxRetryArmed && Workers.canRetryNow()) {
                        activity.outboxRetryArmed = true;
                        // Повтор через 2–5 секунд со случайным разбросом.
                        long delay = (long) (Math.random() * 3001.0) + 2000L;
                        activity.handler.postDelayed(new MainActivityTask(activity, 17), delay);
                    }
                } else {
                    Workers.scheduleOutboxRetry(activity);
                }
                if (attempts == 0) activity.runOnUiThread(new MainActivityTask(activity, 9));
            }
        } finally {
            // Both ids leave outboxSending whatever happened, so resendQueuedMessages can pick the
            // row up again later.
            activity.outboxSending.remove(clientId);
            activity.outboxSending.remove(id);
        }
    }

    /**
     * UI-thread handler for a failed history sync, in a fixed order. A lost membership drops the
     * group and ends here; then an auth failure or rejected session ends the session. Otherwise
     * the open chat is marked as synced so the unread fallback can render, any queued sync is
     * started, and an offline notice appears only for an explicit retry.
     */
    public static void handleSyncFailure(
            MainActivity activity, Exception error, String groupId, boolean explicitRetry) {
        activity.refreshInFlight = false;
        if (activity.handleGroupAccessError(groupId, error)) return;
        if (error instanceof AuthRequiredException
                || activity.getPrefs().getBoolean("session_rejected", false)) {
            activity.onSessionExpired();
            return;
        }
        if (groupId.equals(activity.currentGroupId)) {
            activity.historySyncDone = true;
            if (activity.focusUnreadPending) activity.renderMessages();
        }
        activity.flushPendingHistory();
        if (explicitRetry) activity.showMessage("Нет сети. Показаны сохранённые сообщения.");
    }

    /**
     * Worker-thread avatar upload: compresses the picked image to a small JPEG, uploads it and
     * looks for the new id in three places, the top-level avatar_id, user.avatar_id and avatar.id,
     * before asking /me. A found id is stored in memory, preferences, stored messages and the
     * cache; the UI task is posted with the id even when it stayed empty.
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
                activity.store.updateAuthorAvatar(activity.currentUserId, avatarId);
                activity.attachments.evictAvatars(activity.currentUserId);
            }
            activity.runOnUiThread(new MainActivityStringTask(activity, avatarId, 13));
        } catch (Exception error) {
            activity.runOnUiThread(new MainActivityErrorTask(activity, error, 10));
        }
    }

    /**
     * Dispatches by the tapped label text, so these labels must stay identical to the ones built
     * in showMessageActions. The dialog is dismissed first; Copy puts the raw text on the
     * clipboard, Reply and Edit each clear the other's state before filling the context bar, and
     * Delete asks for confirmation before anything is sent.
     */
    public static void handleMessageMenuAction(
            MainActivity activity, AlertDialog[] holder, String title, JSONObject item) {
        AlertDialog dialog = holder[0];
        if (dialog != null) dialog.dismiss();
        if ("Копировать".equals(title)) {
            ClipboardManager clipboard =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null)
                clipboard.setPrimaryClip(
                        ClipData.newPlainText("BrateRia", item.optString("text", "")));
            activity.showMessage("Текст скопирован");
        } else if ("Ответить".equals(title)) {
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
            // In edit mode the send button shows a check mark; clearReplyContext puts the send
            // icon back.
            if (activity.sendButton != null) {
                activity.sendButton.setImageResource(R.drawable.ic_check);
                activity.sendButton.setContentDescription("Сохранить");
            }
        } else if ("Удалить".equals(title)) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle("Удалить сообщение?");
            builder.setPositiveButton("Удалить", new DialogChoiceListener(activity, item, 0));
            builder.setNegativeButton("Отмена", new DismissClickListener(2));
            builder.show();
        }
    }

    /**
     * Builds a change signature over the fields the group list shows: id, unread count, active
     * call id, name and last message text, joined as id|unread|call|name|text; for each group.
     * Example: {id:g1, unread_count:2, name:Team, last_message:{text:hi}} gives "g1|2||Team|hi;".
     * A null array gives "", and entries that are not objects are skipped.
     */
    public static String buildGroupsSignature(JSONArray groups) {
        StringBuilder signature = new StringBuilder();
        if (groups == null) return "";
        for (int index = 0; index < groups.length(); index++) {
            JSONObject group = groups.optJSONObject(index);
            if (group == null) continue;
            // last_message may be an object with a text field or a plain string; both shapes are
            // read.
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
     * Local sign-out: stops the background service, clears the client session, empties the groups,
     * messages, outbox and meta tables and the media cache, removes identity, token and
     * saved-screen preferences, cancels all notifications and shows welcome. The theme, debug_mode
     * and avatar keys and the debug_logs table are left as they are.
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

    /**
     * Reopens the current chat, rebuilding its screen from scratch.
     */
    public static void applyCurrentGroup(MainActivity activity) {
        activity.openChat(activity.currentGroupId, activity.currentGroupName);
    }

    public static void showError(MainActivity activity, Exception error) {
        activity.errorView.setText(describeError(error));
    }

    public static void showDisplayName(MainActivity activity, JSONObject me) {
        activity.nameInput.setText(me.optString("display_name", ""));
    }

    /**
     * Lets a failure task release the refresh guard without touching the screen.
     */
    public static void clearGroupsRefreshFlag(MainActivity activity) {
        activity.groupsRefreshInFlight = false;
    }

    /**
     * Drops shared files and text that were waiting for a group choice.
     */
    public static void clearPendingShare(MainActivity activity) {
        activity.pendingShareUris.clear();
        activity.pendingShareText = "";
    }

    /**
     * Focuses the chat search field, then posts a view action so it runs after the field is
     * attached and laid out.
     */
    public static void focusChatSearch(MainActivity activity) {
        activity.chatSearchInput.requestFocus();
        View input = activity.chatSearchInput;
        if (input != null) input.post(new ViewActionRunnable(activity, input, 2));
    }

    /**
     * Shows the unreachable state and its reason on the welcome screen; does nothing before that
     * screen exists.
     */
    public static void showConnectionError(MainActivity activity, Exception error) {
        if (activity.connectionView == null) return;
        activity.connectionView.setText("Сервер недоступен: " + describeException(error));
        activity.connectionView.setTextColor(activity.getColor(R.color.error));
    }

    /**
     * Worker-thread sign-in. A session is created only when none exists, saving the new user's id
     * and name; an existing session goes straight on. Then the invite is cleared, the profile
     * refreshed, groups fetched and stored and push set up before the UI task with mode 0 is
     * posted; any failure posts the error task with mode 1.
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
            activity.store.syncGroups(groups);
            PushService.initializeAndFetchToken(activity);
            activity.runOnUiThread(new MainActivityTask(activity, 0));
        } catch (Exception error) {
            activity.runOnUiThread(new MainActivityErrorTask(activity, error, 1));
        }
    }

    /**
     * Worker-thread poll of the group list. The signature is computed here so the UI side,
     * onGroupsRefreshed, only compares strings; any failure posts the task with mode 27.
     */
    public static void loadGroups(MainActivity activity) {
        try {
            JSONArray loadedGroups =
                    new JSONArray(activity.api.executeRequest("GET", "/api/v1/groups", null, false, false));
            activity.store.syncGroups(loadedGroups);
            String renderedSignature = buildGroupsSignature(loadedGroups);
            activity.runOnUiThread(new ChatListLoadTask(activity, renderedSignature, loadedGroups, 1));
        } catch (Exception error) {
            activity.runOnUiThread(new MainActivityTask(activity, 27));
        }
    }

    /**
     * Worker-thread export of an attachment to the document the user chose; showMessage posts the
     * result notice to the UI thread.
     */
    public static void saveAttachment(
            MainActivity activity, Uri uri, String fileName, JSONObject attachment) {
        try {
            activity.attachments.exportToUri(uri, fileName, attachment);
            activity.showMessage("Файл сохранён");
        } catch (Exception error) {
            activity.showMessage("Не удалось скачать файл: " + describeException(error));
        }
    }

    /**
     * Worker-thread history sync. A full sync asks from sequence 0; otherwise it asks from the
     * highest group_seq stored for the group. Example: a stored maximum of 120 requests
     * since=120&limit=500, and a group with no rows gives SQL NULL, which getLong reads as 0. The
     * count handed to the UI holds only rows that upsertMessage reported as saved.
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
                    if (message != null && ChatDatabase.upsertMessage(db, message)) saved++;
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // The UI task receives the group this sync was for, which may no longer be the open
            // chat.
            activity.runOnUiThread(new SocketEventTask(activity, groupId, saved, 1));
        } catch (Exception error) {
            activity.runOnUiThread(() -> handleSyncFailure(activity, error, groupId, explicitRetry));
        }
    }

    /**
     * UI-thread decision on an update manifest. It clears the check flag first, then prompts only
     * when the manifest code is above both the installed code and the code the user dismissed, and
     * only once per activity. installedCode starts at Integer.MAX_VALUE so a failed package lookup
     * never prompts. Example: installed 45, dismissed 46 and manifest 47 prompts; dismissed 47
     * does not.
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
        if (code > installedCode && code > dismissedCode && !activity.updatePromptShown) {
            activity.updatePromptShown = true;
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle("Доступно обновление " + versionName);
            builder.setMessage(notes.isEmpty() ? "Установите новую версию BrateRiaRu." : notes);
            builder.setPositiveButton("Обновить", new InstallUpdateListener(activity, downloadUrl, sha256));
            builder.setNegativeButton("Позже", new DismissUpdateListener(activity, code));
            builder.show();
        }
    }

    /**
     * UI-thread step after the attachments were uploaded: clears the composer and the file list,
     * redraws so the new outbox placeholder shows, then starts sending the queued item.
     */
    public static void resetComposer(MainActivity activity, JSONObject item) {
        activity.pendingFiles.clear();
        if (activity.messageInput != null) activity.messageInput.setText("");
        activity.uploading = false;
        activity.refreshPendingFiles();
        activity.postUiText("");
        activity.renderMessages();
        activity.sendOutboxMessage(item);
    }

    /**
     * Stores the ids from /me in memory and preferences, and binds the real avatar to the profile
     * view only when both ids are present and that view exists.
     */
    public static void applyAvatar(MainActivity activity, String userId, String avatarId) {
        activity.currentUserId = userId;
        activity.currentAvatarId = avatarId;
        activity.cacheAvatar(userId, avatarId);
        activity.getPrefs()
                .edit()
                .putString("avatar_id", avatarId)
                .putString("user_id", userId)
                .apply();
        if (activity.profileAvatarView != null && !userId.isEmpty() && !avatarId.isEmpty())
            activity.attachments.bindAvatar(
                    activity.profileAvatarView, userId, avatarId, true);
    }

    /**
     * Swaps the title bar for an empty search bar; does nothing when the chat views are not built.
     * Focus is posted so it runs after layout.
     */
    public static void openChatSearch(MainActivity activity) {
        if (activity.chatSearchBar == null || activity.chatTitleBar == null) return;
        activity.chatSearchOpen = true;
        activity.chatTitleBar.setVisibility(View.GONE);
        activity.chatSearchBar.setVisibility(View.VISIBLE);
        activity.chatSearchTools.setVisibility(View.VISIBLE);
        if (activity.chatSearchStatus != null) activity.chatSearchStatus.setText("");
        if (activity.chatSearchInput != null) {
            activity.chatSearchInput.setText("");
            activity.chatSearchInput.post(new MainActivityTask(activity, 25));
        }
    }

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

    /**
     * UI-side failure of the update download; clears the flag so the user can try again.
     */
    public static void onUpdateDownloadFailed(MainActivity activity) {
        activity.updateDownloadRunning = false;
        activity.showMessage("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043a\u0430\u0447\u0430\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435");
    }

    /**
     * Builds the long-press dialog: a row of six reaction emoji, with the one the current user
     * already chose drawn on the input background, then action buttons. The user's own sent
     * messages get four actions and other messages two; outbox placeholders carry local_pending
     * and so get only the two. dialogHolder lets each listener dismiss a dialog that is created
     * after the listeners.
     */
    public static void showMessageActions(MainActivity activity, JSONObject message) {
        String[] emojis = {"\ud83d\udc4d", "\ud83d\udc4e", "\ud83d\udd25", "\ud83e\udd2e", "\ud83d\ude20", "\u2764\ufe0f"};
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(ViewFactory.dp(activity, 16), ViewFactory.dp(activity, 12), ViewFactory.dp(activity, 16), ViewFactory.dp(activity, 4));
        LinearLayout reactionRow = new LinearLayout(activity);
        reactionRow.setOrientation(LinearLayout.HORIZONTAL);
        reactionRow.setGravity(Gravity.CENTER);
        AlertDialog[] dialogHolder = new AlertDialog[1];
        // The reactions array is scanned again for each emoji; a match needs both the current user
        // id and this emoji.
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
            TextView emojiView = ViewFactory.createTextView(activity, emoji, 22, activity.getColor(R.color.ink));
            emojiView.setGravity(Gravity.CENTER);
            emojiView.setBackground(ViewFactory.roundedBackground(activity.getColor(reacted ? R.color.input_background : R.color.surface), 18, activity));
            emojiView.setPadding(ViewFactory.dp(activity, 8), ViewFactory.dp(activity, 6), ViewFactory.dp(activity, 8), ViewFactory.dp(activity, 6));
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, ViewFactory.dp(activity, 44), 1.0F);
            params.setMargins(ViewFactory.dp(activity, 2), 0, ViewFactory.dp(activity, 2), 0);
            reactionRow.addView(emojiView, params);
            emojiView.setOnClickListener(new DialogActionClickListener(activity, dialogHolder, message, emoji));
        }
        content.addView(reactionRow, ViewFactory.fullWidthParams());
        String[] actions;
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
            View actionButton = ViewFactory.createButton(activity, action, activity.getColor(R.color.blue), activity.getColor(R.color.surface));
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dp(activity, 44));
            params.setMargins(0, ViewFactory.dp(activity, 6), 0, 0);
            content.addView(actionButton, params);
            actionButton.setOnClickListener(new DialogActionClickListener(activity, dialogHolder, action, message));
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435");
        builder.setView(content);
        builder.setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", new DismissClickListener(1));
        (dialogHolder[0] = builder.create()).show();
    }

    /**
     * Deletes every stored debug log row, then redraws the diagnostics screen empty.
     */
    public static void clearDebugLogs(MainActivity activity) {
        activity.store.getWritableDatabase().delete("debug_logs", null, null);
        activity.showDebugScreen();
    }

    /**
     * Worker-thread avatar removal. After the DELETE succeeds it forgets the id in memory, under
     * both preference keys, in stored messages and in the media cache, then posts the success
     * task; any failure posts the other task without changing local state.
     */
    public static void deleteAvatarInBackground(MainActivity activity) {
        try {
            activity.api.request("DELETE", "/api/v1/me/avatar", null);
            activity.currentAvatarId = "";
            activity.knownAvatars.remove(activity.currentUserId);
            activity.getPrefs().edit().remove("avatar_id").remove("avatar_user_" + activity.currentUserId).apply();
            activity.store.updateAuthorAvatar(activity.currentUserId, "");
            activity.attachments.evictAvatars(activity.currentUserId);
            activity.runOnUiThread(new MainActivityTask(activity, 15));
        } catch (Exception e) {
            activity.runOnUiThread(new MainActivityTask(activity, 16));
        }
    }

    /**
     * UI-side end of a background group poll: releases the guard and redraws only on the groups
     * screen when the signature changed.
     */
    public static void onGroupsRefreshed(MainActivity activity, String fingerprint, JSONArray groups) {
        activity.groupsRefreshInFlight = false;
        if ("groups".equals(activity.currentScreen) && !fingerprint.equals(activity.groupsFingerprint)) {
            activity.renderGroups(groups);
        }
    }

    /**
     * Applies a loaded group list only when the user is not on a chat, settings, profile, theme,
     * notifications, background, cache, debug, join or members screen, so a slow load does not
     * pull them off a screen they opened meanwhile.
     */
    public static void onGroupsLoaded(MainActivity activity, JSONArray groups) {
        activity.setLoading(false);
        if (!"chat".equals(activity.currentScreen) && !"settings".equals(activity.currentScreen)
                && !"profile".equals(activity.currentScreen) && !"theme".equals(activity.currentScreen)
                && !"notifications".equals(activity.currentScreen) && !"background".equals(activity.currentScreen)
                && !"cache".equals(activity.currentScreen) && !"debug".equals(activity.currentScreen)
                && !"join".equals(activity.currentScreen) && !"members".equals(activity.currentScreen)) {
            activity.renderGroups(groups);
        }
    }

    /**
     * Worker-thread start-up load. With a session it refreshes the profile and fetches groups;
     * without one it needs a name, creates a session with the invite and saves the identity first.
     * An empty name with no session throws authorization_required, which reaches the failure task
     * like any other error, together with the cached groups read on this thread.
     */
    public static void authenticateAndLoadGroups(MainActivity activity, String name, String inviteToken) {
        try {
            JSONArray groups;
            if (activity.api.hasSession()) {
                activity.refreshCurrentUser();
                groups = new JSONArray(activity.api.executeRequest("GET", "/api/v1/groups", null, false, false));
            } else {
                if (name.isEmpty()) {
                    throw new IllegalStateException("authorization_required");
                }
                JSONObject user = activity.api.createSession(name, inviteToken);
                activity.currentUserId = user.optString("id");
                activity.currentDisplayName = user.optString("display_name", name);
                activity.currentAvatarId = user.optString("avatar_id", "");
                // Identity is saved to preferences before refreshCurrentUser so it and later
                // launches use the newly registered user.
                activity.getPrefs().edit().putString("name", activity.currentDisplayName)
                        .putString("user_id", activity.currentUserId).putString("avatar_id", activity.currentAvatarId)
                        .apply();
                activity.refreshCurrentUser();
                groups = new JSONArray(activity.api.executeRequest("GET", "/api/v1/groups", null, false, false));
            }
            activity.pendingInvite = "";
            activity.store.syncGroups(groups);
            PushService.initializeAndFetchToken(activity);
            activity.runOnUiThread(new GroupsUiTask(activity, groups, 2));
        } catch (Exception e) {
            JSONArray cachedGroups = activity.store.getGroups();
            activity.runOnUiThread(new ChatLoadFailureTask(activity, e, cachedGroups, 1));
        }
    }

    /**
     * UI-side sign-in failure: stops the spinner and shows the reason chosen by describeError.
     */
    public static void onAuthFailed(MainActivity activity, Exception e) {
        activity.setLoading(false);
        activity.errorView.setText(describeError(e));
    }

    // Saving the display name failed: the profile form stops loading and shows why.
    public static void showSaveError(MainActivity activity, Exception e) {
        activity.setLoading(false);
        activity.errorView.setText(describeError(e));
    }

    /**
     * Insets listener body for the root layout: pads the root by the top inset and the larger
     * bottom inset, and scrolls to the bottom when the keyboard has just opened while sticking.
     * Example: stable bottom 48px and system bottom 900px give imeBottom 900; with a previous
     * value of 0 the threshold is 24dp, so keyboardOpened is true; the next pass with 900 again
     * has a threshold of 24dp plus 900 and does not fire.
     */
    public static void applyWindowInsets(MainActivity activity, int horizontalPadding, int topPadding, int bottomPadding,
                                         View view, WindowInsetsCompat insets) {
        // system bar insets and keyboard (IME) insets: the system window insets hold both, the
        // stable insets only the bars, so a bottom past the stable one is the keyboard's.
        int systemBarsTop = insets.getSystemWindowInsetTop();
        int imeOrBars = insets.getSystemWindowInsetBottom();
        // The keyboard can overlap the navigation bar; the system window bottom is the larger of
        // the two bottom insets, not their sum, and is used as padding.
        int bottomInset = imeOrBars;
        int lastImeBottom = activity.lastImeBottom;
        int threshold = ViewFactory.dp(activity, 24) + lastImeBottom;
        int imeBottom = imeOrBars > insets.getStableInsetBottom() ? imeOrBars : 0;
        boolean keyboardOpened = imeBottom > threshold;
        activity.lastImeBottom = imeBottom;
        view.setPadding(horizontalPadding, topPadding + systemBarsTop, horizontalPadding, bottomPadding + bottomInset);
        if (keyboardOpened && activity.stickToBottom) {
            activity.scrollToBottom();
        }
    }

    /**
     * UI-thread send. In edit mode a non-empty text replaces the edited message on a worker
     * thread. Otherwise text or files are needed: with files, a client id is created once and
     * reused until sendMessage clears it, so a failed upload sent again keeps its id; text alone
     * is queued in the outbox and rendered before the request, so its placeholder shows at once
     * and the row stays for retry if sending fails.
     */
    public static void sendComposedMessage(MainActivity activity) {
        // empty is true when no message is being edited.
        boolean empty = activity.editingMessageId.isEmpty();
        String text = "";
        if (!empty) {
            String editingMessageId = activity.editingMessageId;
            EditText messageInput = activity.messageInput;
            if (messageInput != null) {
                text = messageInput.getText().toString().trim();
            }
            if (!editingMessageId.isEmpty() && !text.isEmpty()) {
                new Thread(new MainActivityStringPairTask(activity, text, editingMessageId, 2)).start();
            } else {
                activity.showMessage("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0442\u0435\u043a\u0441\u0442 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f");
            }
        } else {
            String messageText = activity.messageInput.getText().toString().trim();
            if (!messageText.isEmpty() || !activity.pendingFiles.isEmpty()) {
                if (!activity.pendingFiles.isEmpty()) {
                    String replyToId = activity.replyToId;
                    if (activity.pendingAttachmentMessageId.isEmpty()) {
                        activity.pendingAttachmentMessageId = UUID.randomUUID().toString();
                    }
                    String pendingAttachmentMessageId = activity.pendingAttachmentMessageId;
                    // The reply id is copied before clearReplyContext empties it, so the worker
                    // thread still sends it.
                    activity.clearReplyContext();
                    activity.postUiText("\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0430 \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u0439\u2026");
                    activity.uploadCancelled = false;
                    activity.uploading = true;
                    new Thread(new SendMessageTask(activity, messageText, pendingAttachmentMessageId, replyToId, 2)).start();
                } else {
                    String replyToId = activity.replyToId;
                    activity.messageInput.setText("");
                    activity.clearReplyContext();
                    String clientMessageId = UUID.randomUUID().toString();
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("client_message_id", clientMessageId);
                        payload.put("group_id", activity.currentGroupId);
                        payload.put("text", messageText);
                        payload.put("reply_to_id", replyToId);
                        payload.put("attachments", new JSONArray());
                        payload.put("created_at_ms", System.currentTimeMillis());
                        activity.store.insertOutboxMessage(activity.currentGroupId, messageText, new JSONArray(), clientMessageId, replyToId);
                        activity.renderMessages();
                        activity.sendOutboxMessage(payload);
                    } catch (Exception e) {
                        activity.showMessage("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0441\u0442\u0430\u0432\u0438\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0432 \u043e\u0447\u0435\u0440\u0435\u0434\u044c");
                    }
                }
            }
        }
    }

    /**
     * Puts the given row 80dp below the top of the viewport, never above 0.
     */
    public static void scrollToMessage(MainActivity activity, View view) {
        activity.messageScroll.scrollTo(0, Math.max(0, view.getTop() - ViewFactory.dp(activity, 80)));
    }

    /**
     * Both fields are read trimmed; only the name is required, and an empty invite is passed on as
     * "".
     */
    public static void submitLogin(MainActivity activity) {
        String name = activity.nameInput.getText().toString().trim();
        String invite = activity.inviteInput.getText().toString().trim();
        if (name.isEmpty()) {
            activity.errorView.setText("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0438\u043c\u044f.");
        } else {
            activity.setLoading(true);
            new Thread(new MainActivityStringPairTask(activity, name, invite, 3)).start();
        }
    }

    /**
     * Worker-thread edit: PATCH with the new text, store the returned message and post the success
     * task; failures post a different task and leave the store unchanged.
     */
    public static void editMessageInBackground(MainActivity activity, String text, String messageId) {
        try {
            JSONObject body = new JSONObject();
            body.put("text", text);
            JSONObject updated = new JSONObject(activity.api.executeRequest("PATCH",
                    "/api/v1/groups/" + activity.currentGroupId + "/messages/" + messageId, body.toString(), false, false));
            activity.store.saveMessage(updated);
            activity.runOnUiThread(new MainActivityTask(activity, 4));
        } catch (Exception e) {
            activity.runOnUiThread(new MainActivityTask(activity, 5));
        }
    }

    /**
     * Runs a chat search: turns off sticking so the list does not jump down, hides the keyboard,
     * renders with highlights, then scrolls to the first match. Rendering comes first so the rows
     * and highlights fit the new query when showChatSearchMatch looks a row up.
     */
    public static void searchChat(MainActivity activity) {
        EditText chatSearchInput = activity.chatSearchInput;
        activity.chatSearchQuery = chatSearchInput == null ? "" : chatSearchInput.getText().toString().trim();
        activity.chatSearchIndex = 0;
        activity.stickToBottom = false;
        EditText searchInput = activity.chatSearchInput;
        if (searchInput != null) {
            activity.hideKeyboard(searchInput);
        }
        activity.renderMessages();
        if (activity.chatSearchQuery.isEmpty()) {
            TextView chatSearchStatus = activity.chatSearchStatus;
            if (chatSearchStatus != null) {
                chatSearchStatus.setText("");
            }
        } else if (!activity.showChatSearchMatch()) {
            TextView chatSearchStatus = activity.chatSearchStatus;
            if (chatSearchStatus != null) {
                chatSearchStatus.setText("\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e");
            }
        }
    }

    /**
     * Worker-thread reachability probe for the welcome screen; a request that returns without
     * throwing counts as reachable.
     */
    public static void checkServerHealth(MainActivity activity) {
        try {
            activity.api.request("GET", "/health.html", null);
            activity.runOnUiThread(new MainActivityTask(activity, 7));
        } catch (Exception e) {
            activity.runOnUiThread(new MainActivityErrorTask(activity, e, 2));
        }
    }

    /**
     * A null status shows as empty text; does nothing when no status view has been built.
     */
    public static void updateAttachmentStatus(MainActivity activity, String status) {
        TextView attachmentStatus = activity.attachmentStatus;
        if (attachmentStatus != null) {
            attachmentStatus.setText(status == null ? "" : status);
        }
    }

    /**
     * UI-side avatar failure: stops the spinner and shows the short exception description.
     */
    public static void onAvatarUploadFailed(MainActivity activity, Exception e) {
        activity.setLoading(false);
        activity.errorView.setText("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0430\u0432\u0430\u0442\u0430\u0440: "
                + describeException(e));
    }

    /**
     * Worker-thread rename: the name the server returns is saved, falling back to the one sent
     * when the response has none.
     */
    public static void saveDisplayNameInBackground(MainActivity activity, String name) {
        try {
            JSONObject body = new JSONObject();
            body.put("display_name", name);
            String savedName = new JSONObject(activity.api.executeRequest("PATCH", "/api/v1/me", body.toString(), false, false))
                    .optString("display_name", name);
            activity.getPrefs().edit().putString("name", savedName).apply();
            activity.runOnUiThread(new MainActivityStringTask(activity, savedName, 6));
        } catch (Exception e) {
            activity.runOnUiThread(new MainActivityErrorTask(activity, e, 6));
        }
    }

    /**
     * uploadCancelled takes the value of uploading, so removing a file during an upload cancels it
     * and outside an upload it stays false. An index past the end removes nothing but still
     * redraws the list.
     */
    public static void removePendingFile(MainActivity activity, int index) {
        activity.uploadCancelled = activity.uploading;
        if (index < activity.pendingFiles.size()) {
            activity.pendingFiles.remove(index);
        }
        activity.refreshPendingFiles();
    }

    /**
     * Applies the typed group query starting at the first match and redraws the filtered list; a
     * cleared field shows every group.
     */
    public static void searchGroups(MainActivity activity) {
        EditText groupSearchInput = activity.groupSearchInput;
        activity.groupSearchQuery = groupSearchInput == null ? "" : groupSearchInput.getText().toString().trim();
        activity.groupSearchIndex = 0;
        EditText searchInput = activity.groupSearchInput;
        if (searchInput != null) {
            activity.hideKeyboard(searchInput);
        }
        activity.renderGroups(activity.allGroups);
    }

    /**
     * UI-side end of a name save: stores the name, stops the spinner and returns to settings.
     */
    public static void onProfileSaved(MainActivity activity, String currentDisplayName) {
        activity.currentDisplayName = currentDisplayName;
        activity.setLoading(false);
        activity.showMessage("\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d");
        activity.showSettings();
    }

    /**
     * Worker-thread /me load for the profile form; the UI action with mode 1 receives the whole
     * object.
     */
    public static void loadProfileInBackground(MainActivity activity) {
        try {
            JSONObject me = new JSONObject(activity.api.executeRequest("GET", "/api/v1/me", null, false, false));
            activity.runOnUiThread(new MainActivityAction(activity, me, 1));
        } catch (Exception e) {
            activity.runOnUiThread(new MainActivityErrorTask(activity, e, 4));
        }
    }

    /**
     * Restores a saved scroll offset clamped to the current content. Example: content 3000,
     * viewport 1000 and saved offset 2500 scroll to 2000.
     */
    public static void restoreScrollPosition(MainActivity activity, int position) {
        ViewGroup messageScroll = activity.messageScroll;
        if (messageScroll != null && messageScroll.getChildCount() != 0) {
            ScrollView scroll = activity.messageScroll;
            scroll.scrollTo(0,
                    Math.min(position,
                    Math.max(0, scroll.getChildAt(0).getHeight() - activity.messageScroll.getHeight())));
            activity.showMessageScroll();
        }
    }

    /**
     * Shows a notice for any group; only when it is the open chat is the chat closed and the
     * cached group list shown.
     */
    public static void onRemovedFromGroup(MainActivity activity, String groupId) {
        activity.showMessage("\u0412\u0430\u0441 \u0438\u0441\u043a\u043b\u044e\u0447\u0438\u043b\u0438 \u0438\u0437 \u0433\u0440\u0443\u043f\u043f\u044b");
        if (groupId.equals(activity.currentGroupId)) {
            clearCurrentGroup(activity);
        }
    }

    /**
     * Worker-thread reaction toggle: the server returns the full reaction list, which replaces the
     * message's own before it is stored. The message object from the dialog is changed in place.
     */
    public static void toggleReactionInBackground(MainActivity activity, String emoji, JSONObject message) {
        try {
            JSONObject body = new JSONObject();
            body.put("emoji", emoji);
            message.put("reactions",
                    new JSONObject(activity.api.executeRequest("POST",
                    "/api/v1/groups/" + activity.currentGroupId + "/messages/" + message.optString("id") + "/reactions",
                    body.toString(), false, false)).optJSONArray("reactions"));
            activity.store.saveMessage(message);
            activity.runOnUiThread(new MainActivityTask(activity, 18));
        } catch (Exception e) {
            activity.runOnUiThread(new MainActivityTask(activity, 19));
        }
    }

    /**
     * UI-side join failure, shown in the join screen's error line.
     */
    public static void onJoinFailed(MainActivity activity, Exception e) {
        activity.setLoading(false);
        activity.errorView.setText(describeError(e));
    }

    /**
     * Smooth-scrolls the group list so the row's top edge is at the top, never above 0.
     */
    public static void scrollToGroup(MainActivity activity, View view) {
        activity.groupListScroll.smoothScrollTo(0, Math.max(0, view.getTop()));
    }

    /**
     * Clears the composer text and the reply or edit context, then redraws.
     */
    public static void cancelEditing(MainActivity activity) {
        TextView messageInput = activity.messageInput;
        if (messageInput != null) {
            messageInput.setText("");
        }
        activity.clearReplyContext();
        activity.renderMessages();
    }

    public static void joinGroupInBackground(MainActivity activity, String invite) {
        try {
            BrateRiaClient api = activity.api;
            JSONObject body = new JSONObject();
            String token;
            // Accept either a full invite link with a "token" parameter or the bare token
            try {
                String queryParameter = Uri.parse(invite).getQueryParameter("token");
                token = queryParameter != null && !queryParameter.trim().isEmpty() ? queryParameter.trim() : invite.trim();
            } catch (Exception e) {
                token = invite.trim();
            }
            api.request("POST", "/api/v1/groups/join", body.put("token", token).toString());
            activity.pendingInvite = "";
            JSONArray groups = new JSONArray(activity.api.executeRequest("GET", "/api/v1/groups", null, false, false));
            activity.store.syncGroups(groups);
            activity.runOnUiThread(new GroupsUiTask(activity, groups, 1));
        } catch (Exception e) {
            activity.runOnUiThread(new MainActivityErrorTask(activity, e, 7));
        }
    }

  /**
   * Maps server error codes found anywhere in the exception message to user-facing text. Checks
   * run in order and the first substring match wins; anything else becomes a generic line with
   * describeException.
   */
  public static String describeError(Exception error) {
    String message = error.getMessage() == null ? "" : error.getMessage();
    if (message.contains("invite_required")) return "Введите код приглашения.";
    if (message.contains("invite_invalid_or_exhausted")) return "Приглашение недействительно или уже использовано.";
    if (message.contains("group_full")) return "В группе больше нет свободных мест.";
    if (message.contains("device_secret_invalid"))
      return "Устройство не авторизовано. Войдите по приглашению.";
    if (message.contains("device_identity_lost"))
      return "Не удалось восстановить защищённое удостоверение устройства. Перезапустите приложение или обратитесь к администратору.";
    if (message.contains("device_identity_conflict"))
      return "Обнаружен конфликт удостоверения устройства. Обратитесь к администратору.";
    if (message.contains("user_identity_changed"))
      return "Сервер вернул другой идентификатор пользователя. Вход отклонён для защиты аккаунта.";
    if (message.contains("upgrade_required")) return "Сервер требует BrateRiaRu 0.9.0 или новее. Обновите приложение.";
    if (message.contains("authentication_required")) return "Сессия завершена. Войдите снова.";
    return "Не удалось связаться с сервером: " + describeException(error);
  }

  /**
   * Leaves the open chat and shows the group list from the cache, then reloads it.
   */
  public static void clearCurrentGroup(MainActivity activity) {
    activity.currentGroupId = "";
    activity.restoreCachedGroups();
  }

  public static Handler getHandler(MainActivity activity) {
    return activity.handler;
  }

  /**
   * Worker-thread delete: the server's reply is stored as the message, so the stored row takes
   * whatever form the server returns for a deleted message.
   */
  public static void deleteMessage(MainActivity activity, JSONObject message) {
    try {
      var response =
          new JSONObject(
              activity.api.executeRequest(
                  "DELETE",
                  "/api/v1/groups/"
                      + activity.currentGroupId
                      + "/messages/"
                      + message.optString("id"),
                  null,
                  false,
                  false));
      activity.store.saveMessage(response);
      activity.runOnUiThread(new MainActivityTask(activity, 18));
    } catch (Exception error) {
      activity.runOnUiThread(new MainActivityTask(activity, 20));
    }
  }

  public static boolean isStickToBottom(MainActivity activity) {
    return activity.stickToBottom;
  }

  /**
   * Rows carry their message id as tag, set in createMessageView. An id not among the loaded rows
   * does nothing; a found row turns off sticking and is scrolled to 12dp below the top.
   */
  public static void scrollToMessage(MainActivity activity, String messageId) {
    if (messageId == null || messageId.isEmpty() || activity.messageList == null || activity.messageScroll == null) return;
    for (int index = 0; index < activity.messageList.getChildCount(); index++) {
      var child = activity.messageList.getChildAt(index);
      if (messageId.equals(child.getTag())) {
        activity.stickToBottom = false;
        activity.messageScroll.smoothScrollTo(0, Math.max(0, child.getTop() - ViewFactory.dp(activity, 12)));
        return;
      }
    }
  }

  public static ChatDatabase getStore(MainActivity activity) {
    return activity.store;
  }

  /**
   * Worker-thread logout: server errors are ignored, so the UI task with mode 10 is posted either
   * way.
   */
  public static void logout(MainActivity activity) {
    try {
      activity.api.request("POST", "/api/v1/session/logout", "{}");
    } catch (Exception ignored) {
    }
    activity.runOnUiThread(new MainActivityTask(activity, 10));
  }

  public static MediaCache getAttachments(MainActivity activity) {
    return activity.attachments;
  }

  /**
   * Like loadMembers, but the UI task gets only the group id; a failure is checked only for lost
   * membership and is otherwise silent.
   */
  public static void loadChatMembers(MainActivity activity, String groupId) {
    try {
      var members =
          new JSONArray(
              activity.api.executeRequest(
                  "GET", "/api/v1/groups/" + groupId + "/members", null, false, false));
      activity.store.updateGroupMembers(groupId, members);
      activity.runOnUiThread(new MainActivityStringTask(activity, groupId, 5));
    } catch (Exception error) {
      activity.handleGroupAccessError(groupId, error);
    }
  }

  /**
   * Worker-thread attachment send. Each pending file is read fully (readUriBytes caps it at 25
   * MB), uploaded to the group and its bytes cached under the returned id; then the message with
   * all ids is queued in the outbox and handed to the UI. It walks a copy of pendingFiles because
   * the UI thread may remove entries meanwhile.
   */
  public static void sendMessage(MainActivity activity, String text, String clientMessageId, String replyTo) {
    try {
      // The group is taken once, so opening another chat mid-upload does not move the files or the
      // message there.
      var groupId = activity.currentGroupId;
      var attachmentIds = new JSONArray();
      for (var file : new ArrayList<>(activity.pendingFiles)) {
        if (activity.uploadCancelled) throw new IllegalStateException("upload_cancelled");
        var data = activity.readUriBytes(file.uri);
        var id =
            activity.api.uploadFile(
                groupId,
                new ByteArrayInputStream(data),
                file.name,
                file.mime,
                data.length,
                new UploadProgressCallback(activity, 0, file));
        var stored = id.optString("id");
        if (!stored.isEmpty()) activity.attachments.storeMedia(data, stored);
        attachmentIds.put(stored);
      }
      if (activity.uploadCancelled) throw new IllegalStateException("upload_cancelled");
      activity.store.insertOutboxMessage(
          groupId, text, attachmentIds, clientMessageId, replyTo);
      var pending = new JSONObject();
      pending.put("client_message_id", clientMessageId);
      pending.put("group_id", groupId);
      pending.put("text", text);
      pending.put("reply_to_id", replyTo);
      pending.put("attachments", attachmentIds);
      pending.put("created_at_ms", System.currentTimeMillis());
      // Cleared only after the outbox row exists, so an upload failure leaves the id for the next
      // try.
      activity.pendingAttachmentMessageId = "";
      activity.runOnUiThread(new MainActivityAction(activity, pending, 0));
    } catch (Exception error) {
      activity.runOnUiThread(new MainActivityErrorTask(activity, error, 0));
    }
  }

  /**
   * Starts a background group poll unless one is running or another screen is showing.
   */
  public static void refreshGroups(MainActivity activity) {
    if (activity.groupsRefreshInFlight || !"groups".equals(activity.currentScreen)) return;
    activity.groupsRefreshInFlight = true;
    new Thread(new MainActivityTask(activity, 22)).start();
  }

  /**
   * UI-side end of an update download: clears the download state and opens the installer for the
   * downloaded file.
   */
  public static void installUpdate(MainActivity activity, File apk) {
    activity.updateDownloadRunning = false;
    activity.pendingUpdateUrl = "";
    try {
      AppUpdater.installApk(activity, apk);
    } catch (Exception error) {
      activity.showMessage("Не удалось открыть установку обновления");
    }
  }

  public static String getCurrentGroupId(MainActivity activity) {
    return activity.currentGroupId;
  }

  /**
   * Opens an attachment by content type: images in their own activity, video in a fullscreen
   * dialog that downloads the whole file before playing, and anything else as a full image with a
   * spinner in the same dialog.
   */
  public static void openAttachment(MainActivity activity, JSONObject attachment) {
    String contentType = attachment.optString("content_type", "");
    Dialog viewer = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    FrameLayout content = new FrameLayout(activity);
    content.setBackgroundColor(Color.BLACK);
    if (contentType.startsWith("image/")) {
      Intent intent = new Intent(activity, ImageViewerActivity.class);
      intent.putExtra("group_id", activity.currentGroupId);
      intent.putExtra("attachment", attachment.toString());
      activity.startActivity(intent);
      return;
    } else if (contentType.startsWith("video/")) {
      VideoView videoView = new VideoView(activity);
      content.addView(
          videoView,
          new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT,
              Gravity.CENTER));
      viewer.setContentView(content);
      viewer.show();
      new Thread(() -> loadVideo(activity, attachment, videoView)).start();
      return;
    } else {
      ImageView imageView = new ImageView(activity);
      imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      content.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      ProgressBar progress = new ProgressBar(activity);
      content.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
      viewer.setContentView(content);
      viewer.show();
      activity.attachments.bindFullImage(
          imageView,
          activity.currentGroupId,
          attachment,
          new ProgressImageCallback(activity, progress));
    }
  }

  /**
   * Presence pulse body: posts a heartbeat only with a session; errors are ignored.
   */
  public static void sendHeartbeat(MainActivity activity) {
    try {
      BrateRiaClient api = activity.api;
      if (api != null && api.hasSession())
        activity.api.request("POST", "/api/v1/presence/heartbeat", "{}");
    } catch (Exception ignored) {
    }
  }

  /**
   * Applies one call event from the socket. The group and call ids may sit at the top level or
   * inside payload, and events lacking either are ignored. Started and join events log arrivals;
   * an ended event or ended status tears the call down and broadcasts CALL_ENDED within the app; a
   * started event stores the call and decides whether to ring; any other event is treated as a
   * participant update.
   */
  public static void handleCallEvent(MainActivity activity, String type, JSONObject event) {
    JSONObject message = event;
    // When the event has no group id, a payload object that has one is used instead.
    if (event.optString("group_id", "").isEmpty()) {
      JSONObject embedded = event.optJSONObject("payload");
      if (embedded != null && !embedded.optString("group_id", "").isEmpty()) message = embedded;
    }
    // An explicit type argument wins over the type inside the event.
    String callEvent = type.isEmpty() ? message.optString("type", "") : type;
    String groupId = message.optString("group_id", "");
    JSONObject call = message.optJSONObject("call");
    String callId = call == null ? message.optString("call_id", "") : call.optString("id", "");
    if (groupId.isEmpty() || callId.isEmpty()) return;
    JSONArray participants = message.optJSONArray("participants");
    JSONObject participant = message.optJSONObject("participant");
    // Arrivals are logged for the single participant and for each entry of the participants list;
    // recordCallArrival drops duplicates and anyone not joined.
    if ("call.started".equals(callEvent) || "call.join".equals(callEvent)) {
      boolean answerReceived =
          CallManager.isSameCall(groupId, callId)
              || CallPrefs.wasJoinedBy(activity, groupId, callId);
      activity.recordCallArrival(callEvent, callId, participant, answerReceived);
      if (participants != null)
        for (int index = 0; index < participants.length(); index++) {
          activity.recordCallArrival(callEvent, callId, participants.optJSONObject(index), answerReceived);
        }
    }
    // An ended status on the call object ends it even when the event type is something else.
    boolean ended = call != null && "ended".equals(call.optString("status"));
    if ("call.ended".equals(callEvent) || ended) {
      activity.store.setActiveCall(groupId, "");
      CallService.clearCallState(activity, groupId);
      // The call manager and call service are reset only when the ending call's group is the one
      // this device's call manager is in.
      if (groupId.equals(CallManager.getGroupId())) {
        CallManager.resetCallState(activity.getApplicationContext(), true);
        CallService.stopCallService(activity);
      }
      Intent finished = new Intent("ru.brateria.CALL_ENDED");
      finished.setPackage(activity.getPackageName());
      finished.putExtra("group_id", groupId);
      finished.putExtra("call_id", callId);
      activity.sendBroadcast(finished);
      if (groupId.equals(activity.currentGroupId)) {
        activity.currentActiveCallId = "";
        activity.activeCallJoinable = false;
        activity.runOnUiThread(new MainActivityTask(activity, 12));
      }
    } else if ("call.started".equals(callEvent)) {
      activity.store.setActiveCall(groupId, callId);
      JSONArray callParticipants = message.optJSONArray("participants");
      if (callParticipants != null)
        CallService.handleParticipantUpdate(
            activity, groupId, callId, activity.currentUserId, callParticipants);
      if (!CallPrefs.isOutgoingCallActive(activity, groupId)
          && !CallPrefs.storedValueEquals(activity, "call_initiator_".concat(groupId), callId)
          && !CallPrefs.wasJoinedBy(activity, groupId, callId)) {
        boolean ring;
        if (!CallService.shouldShowIncomingCall(activity, groupId, callId)) {
          ring = false;
        } else {
          JSONArray invited = message.optJSONArray("invited_user_ids");
          // A missing invite list rings everyone; a present list rings only users named in it.
          ring = invited == null ? true : containsUser(activity.currentUserId, invited);
        }
        if (ring) {
          CallService.showIncomingCall(
              activity,
              groupId,
              callId,
              activity.currentGroupName.isEmpty() ? "Группа" : activity.currentGroupName);
        }
      } else {
        // Started here or already joined on this device: no incoming-call ringing.
        CallService.cancelCallNotification(activity, callId);
      }
      if (groupId.equals(activity.currentGroupId)) {
        activity.currentActiveCallId = callId;
        activity.activeCallJoinable = containsUser(
            activity.currentUserId, callParticipants);
        activity.runOnUiThread(new MainActivityTask(activity, 13));
      }
      // The call manager's participant list is updated only when it holds this very call.
      if (callParticipants != null && CallManager.isSameCall(groupId, callId)) {
        CallManager.setParticipants(callParticipants);
      }
    } else {
      JSONObject participantState = message.optJSONObject("participant");
      JSONArray callParticipants = message.optJSONArray("participants");
      String reason = message.optString("reason",
          participantState == null ? "" : participantState.optString("leave_reason", ""));
      if (participantState != null && activity.currentUserId.equals(participantState.optString("user_id"))) {
        String status = participantState.optString("status", "");
        if ("left".equals(status) || "timeout".equals(reason)) {
          if (CallManager.isSameCall(groupId, callId)) CallManager.dropCall(activity);
          else CallService.clearJoinedCall(activity, groupId, callId);
        } else if ("declined".equals(status)) {
          CallService.saveCallPending(activity, groupId, callId);
        } else if ("joined".equals(status) && CallManager.isSameCall(groupId, callId)) {
          CallService.saveCallJoined(activity, groupId, callId);
        }
      }
      if (callParticipants != null && CallManager.isSameCall(groupId, callId)) {
        CallManager.setParticipants(callParticipants);
      }
      // For the open chat, a participants list that no longer names the user, for a call this
      // device has not joined, ends the call locally.
      if (callParticipants != null && groupId.equals(activity.currentGroupId)) {
        activity.activeCallJoinable = containsUser(activity.currentUserId, callParticipants);
        boolean answerReceived =
            CallManager.isSameCall(groupId, callId)
                || CallPrefs.wasJoinedBy(activity, groupId, callId);
        if (!activity.activeCallJoinable && !answerReceived) {
          activity.endCall(groupId);
          return;
        }
      }
      if (groupId.equals(activity.currentGroupId)) {
        if (activity.currentActiveCallId.isEmpty()) activity.currentActiveCallId = callId;
        activity.runOnUiThread(new MainActivityTask(activity, 13));
      }
    }
  }

  /**
   * Worker-thread call start: creates the call, records this device as initiator when the server
   * names the current user or nobody, dismisses any incoming notice for it, stores it as active
   * and joins it. A missing call object or id throws call_not_found, and on any failure the
   * outgoing markers written by startCall(activity) are removed.
   */
  public static void startCall(MainActivity activity, String groupId) {
    try {
      JSONObject started =
          CallPayloadParser.getCallObject(
              BrateRiaClient.parseJsonObject(
                  activity.api.executeRequest(
                      "POST",
                      "/api/v1/groups/" + groupId + "/calls",
                      "{}",
                      false,
                      false)));
      if (started == null) throw new Exception("call_not_found");
      String startedCallId = started.optString("id", "");
      if (startedCallId.isEmpty()) throw new Exception("call_not_found");
      String callInitiatorId = started.optString("initiator_id", "");
      if (callInitiatorId.isEmpty() || callInitiatorId.equals(activity.currentUserId)) {
        CallService.saveCallInitiator(activity, groupId, startedCallId);
      }
      CallService.cancelCallNotification(activity, startedCallId);
      activity.currentActiveCallId = startedCallId;
      activity.store.setActiveCall(groupId, startedCallId);
      activity.startCallFromResponse(activity.joinCall(groupId, startedCallId));
    } catch (Exception error) {
      // The outgoing-call markers are removed only for a group id that is not blank.
      if (!CallPrefs.isBlank(groupId))
        activity.getSharedPreferences("brateria", MODE_PRIVATE)
            .edit()
            .remove(CallPrefs.outgoingKey(groupId))
            .remove("call_outgoing_at_" + groupId)
            .apply();
      activity.runOnUiThread(new MainActivityErrorTask(activity, error, 3));
    }
  }

  public static String getCurrentScreen(MainActivity activity) {
    return activity.currentScreen;
  }

  /**
   * UI-side end of a history sync. For a group that is no longer open it only redraws; for the
   * open group it marks history as synced and clears the fingerprint when new messages arrived or
   * the unread anchor is still pending, so the render that follows rebuilds.
   */
  public static void finishRefresh(MainActivity activity, String groupId, int newMessages) {
    activity.refreshInFlight = false;
    if (!groupId.equals(activity.currentGroupId)) {
      activity.renderAfterRefresh();
    } else {
      activity.historySyncDone = true;
      if (newMessages > 0 || activity.focusUnreadPending) {
        activity.focusFirstUnread();
      }
      activity.renderAfterRefresh();
    }
  }

  // The history is synced now, so the next render may fall back to the unread tail; clearing the
  // fingerprint makes it rebuild the list even when no message changed.
  public final void focusFirstUnread() {
    lastMessageFingerprint = "";
  }

  // Redraws the open chat after a history sync, then runs the sync that was asked for meanwhile.
  public final void renderAfterRefresh() {
    renderMessages();
    flushPendingHistory();
  }

  // Each thumbnail reports once; when the last one of the current epoch is done, the list is pinned to the bottom.
  public static void onThumbnailLoaded(MainActivity activity, int epoch, boolean[] reported) {
    // A callback reports at most once even if the loader calls it again.
    if (reported[0]) return;
    reported[0] = true;
    // A result from an earlier render is dropped here, after being marked as reported.
    if (epoch != activity.thumbnailEpoch) return;
    int inFlight = activity.thumbnailsInFlight;
    if (inFlight > 0) {
      activity.thumbnailsInFlight = inFlight - 1;
      // The pin happens only for the last thumbnail and only when no anchor or unread focus is
      // placing the list; it then marks the group read up to the newest stored message.
      if (activity.thumbnailsInFlight == 0
          && activity.pinAfterThumbnails
          && activity.scrollAnchorId.isEmpty()
          && !activity.focusUnreadPending) {
        activity.pinAfterThumbnails = false;
        activity.stickToBottom = true;
        activity.markGroupRead(activity.currentGroupId, activity.pendingReadSequence);
        activity.scrollToBottom();
      }
    }
  }

  /**
   * Worker-thread video load: downloads the attachment fully, then sets the file path and starts
   * playback on the UI thread; failures post the error task with mode 9.
   */
  public static void loadVideo(MainActivity activity, JSONObject attachment, VideoView videoView) {
    try {
      MediaCache attachments = activity.attachments;
      String currentGroupId = activity.currentGroupId;
      File file = attachments.downloadAttachment(currentGroupId, attachment.optString("id"));
      activity.runOnUiThread(() -> {
        videoView.setVideoPath(file.getAbsolutePath());
        videoView.start();
      });
    } catch (Exception error) {
      activity.runOnUiThread(new MainActivityErrorTask(activity, error, 9));
    }
  }

  // Returns true when the back press was consumed by closing a search or leaving a screen.
  public static boolean handleBackPressed(MainActivity activity) {
    boolean handled = true;
    // An open search bar closes first, before any screen change.
    if (activity.chatSearchOpen && "chat".equals(activity.currentScreen)) {
      activity.closeChatSearch();
    } else if (activity.groupSearchOpen && "groups".equals(activity.currentScreen)) {
      activity.closeGroupSearch();
    } else if ("profile".equals(activity.currentScreen) || "theme".equals(activity.currentScreen)
        || "notifications".equals(activity.currentScreen) || "background".equals(activity.currentScreen)
        || "cache".equals(activity.currentScreen) || "debug".equals(activity.currentScreen)) {
      // Settings sub-screens lead back to settings.
      activity.showSettings();
    } else if ("members".equals(activity.currentScreen)) {
      activity.openChat(activity.currentGroupId, activity.currentGroupName);
    } else if ("settings".equals(activity.currentScreen) || "join".equals(activity.currentScreen)
        || "chat".equals(activity.currentScreen) || "connecting".equals(activity.currentScreen)) {
      // Settings, join, chat and connecting lead to the group list from the cache.
      activity.restoreCachedGroups();
    } else {
      // Groups, welcome and any screen not listed leave the press to the system.
      handled = false;
    }
    return handled;
  }

  /**
   * UI-thread apply of a loadActiveCall result for the open chat. The call is kept when it is live
   * and the user is a participant or this device already joined it: it is stored, the banner
   * updated and, unless the background service already recorded this call and when
   * shouldShowIncomingCall agrees, the incoming screen is shown. Otherwise the local call is reset
   * if it was this one, and the call is ended for the group.
   */
  public static void applyActiveCall(MainActivity activity, String groupId, String callId, boolean ended,
      boolean joinable) {
    if (!groupId.equals(activity.currentGroupId) || activity.isFinishing()) return;
    boolean joined;
    // joined is true when the call manager holds the call or preferences record that this device
    // joined it.
    if (!CallManager.isSameCall(groupId, callId)) {
      joined = CallPrefs.wasJoinedBy(activity, groupId, callId);
    } else {
      joined = true;
    }
    if (!ended && callId != null && !callId.isEmpty() && (joinable || joined)) {
      activity.currentActiveCallId = callId;
      activity.store.setActiveCall(groupId, callId);
      activity.activeCallJoinable = joinable;
      activity.updateCallBanner();
      // The incoming call is not shown when the preference already records this call id for the
      // group (the background service showed it), so a repeated update does not show it again.
      if (!callId.equals(activity.getPrefs().getString("background_active_call_".concat(groupId), ""))
          && CallService.shouldShowIncomingCall(activity, groupId, callId)) {
        CallService.showIncomingCall(activity, groupId, callId,
            activity.currentGroupName.isEmpty() ? "\u0413\u0440\u0443\u043f\u043f\u0430" : activity.currentGroupName);
      }
    } else {
      if (CallManager.isSameCall(groupId, activity.currentActiveCallId)) {
        CallManager.resetCallState(activity.getApplicationContext(), true);
        CallService.stopCallService(activity);
      }
      activity.endCall(groupId);
    }
  }

  /**
   * Ends the session from the UI: closes the socket, stops the message poll, forgets the open
   * group so refreshHistory and flushPendingHistory do nothing, drops any queued sync and shows
   * welcome with an expiry line. Does nothing while finishing.
   */
  public final void onSessionExpired() {
    if (isFinishing()) return;
    if (socket != null) {
      socket.close();
      socket = null;
    }
    handler.removeCallbacks(refresher);
    currentGroupId = "";
    pendingHistory = false;
    pendingHistoryFull = false;
    showWelcome();
    if (errorView != null) errorView.setText("\u0421\u0435\u0441\u0441\u0438\u044f \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0441\u043d\u043e\u0432\u0430.");
  }

  /**
   * Appends a full-width 50dp button with an 8dp bottom margin to the current root.
   */
  public final void addButton(String text, View.OnClickListener listener) {
    View button = ViewFactory.createButton(this, text, getColor(ColorResources.blue), getColor(ColorResources.surface));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dp(this, 50));
    params.setMargins(0, 0, 0, ViewFactory.dp(this, 8));
    root.addView(button, params);
    button.setOnClickListener(listener);
  }

  /**
   * openChat creates the list invisible; it becomes visible once a scroll position has been
   * applied or the empty-chat text has been added.
   */
  public final void showMessageScroll() {
    if (messageScroll != null && messageScroll.getVisibility() != View.VISIBLE) {
      messageScroll.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Scrolls the chat so the anchored row's bubble is centred. It gives up when a newer anchor has
   * replaced this one, and retries every 50ms while the row is not laid out, up to attempt 12
   * (about 600ms), after which the list is just shown. Example: row top 1500, first child top 10
   * and height 200, viewport 1000 give 1510 - 400 = 1110, clamped to the maximum scroll.
   */
  public final void scrollToAnchor(final int attempt, final String anchorId) {
    if (messageScroll == null || !anchorId.equals(scrollAnchorId)) return;
    if (messageScroll != null && messageList != null && messageScroll.getHeight() != 0 && messageScroll.getChildCount() != 0) {
      for (int index = 0; index < messageList.getChildCount(); index++) {
        View item = messageList.getChildAt(index);
        if (!anchorId.equals(item.getTag())) continue;
        // A row at top 0 counts as laid out only when it is the first row; any later row at 0 has
        // not been positioned yet.
        boolean measured = item.isLaidOut() && item.getHeight() > 0 && item.getTop() > 0;
        boolean top = index == 0 && item.isLaidOut() && item.getHeight() > 0 && item.getTop() == 0;
        if (!measured && !top) break;
        View targetChild = item;
        // The bubble inside the row is centred rather than the row itself, when the row has
        // children.
        if (item instanceof ViewGroup && ((ViewGroup) item).getChildCount() > 0) {
          targetChild = ((ViewGroup) item).getChildAt(0);
        }
        int target = item.getTop() + targetChild.getTop()
            - Math.max(0, (messageScroll.getHeight() - targetChild.getHeight()) / 2);
        int max = Math.max(0, messageScroll.getChildAt(0).getHeight() - messageScroll.getHeight());
        messageScroll.scrollTo(0, Math.max(0, Math.min(target, max)));
        // Reaching the anchor ends the unread focus and sends the read position.
        scrollAnchorId = "";
        focusUnreadPending = false;
        markGroupRead(currentGroupId, pendingReadSequence);
        showMessageScroll();
        return;
      }
    }
    if (attempt >= 12) {
      showMessageScroll();
      return;
    }
    messageScroll.postDelayed(new SocketEventTask(this, anchorId, attempt, 0), 50L);
  }

  /**
   * Returns positions in the stored message list whose text or author name contains the term,
   * case-insensitively. showChatSearchMatch uses them as child positions in messageList, which
   * renderMessages fills in the same order. A null or blank term gives no matches.
   */
  public final ArrayList<Integer> findMessageMatches(String term) {
    ArrayList<Integer> indexes = new ArrayList<Integer>();
    if (term == null || term.trim().isEmpty()) return indexes;
    JSONArray messages = store.getMessages(currentGroupId);
    for (int index = 0; index < messages.length(); index++) {
      JSONObject message = messages.optJSONObject(index);
      if (message == null) continue;
      if (containsIgnoreCase(message.optString("text", ""), term.trim())
          || containsIgnoreCase(message.optString("author_name", ""), term.trim())) {
        indexes.add(Integer.valueOf(index));
      }
    }
    return indexes;
  }

  /**
   * Scrolls to the current match and shows its number and the total, so index 1 among 4 matches
   * shows 2 and 4. An out-of-range index restarts at 0; returns false when there is no match, no
   * list, or no row at that position.
   */
  public final boolean showChatSearchMatch() {
    ArrayList<Integer> matches = findMessageMatches(chatSearchQuery);
    if (matches.isEmpty() || messageList == null || messageScroll == null) return false;
    if (chatSearchIndex < 0 || chatSearchIndex >= matches.size()) chatSearchIndex = 0;
    int item = matches.get(chatSearchIndex).intValue();
    if (item < 0 || item >= messageList.getChildCount()) return false;
    View row = messageList.getChildAt(item);
    messageScroll.post(new ViewActionRunnable(this, row, 0));
    if (chatSearchStatus != null) {
      chatSearchStatus.setText((chatSearchIndex + 1) + " \u0438\u0437 " + matches.size());
    }
    return true;
  }

  /**
   * Builds a round avatar view with a generated letter image: a 96px circle in the blue colour
   * with the upper-cased first letter, cached by letter, key and colour value. When both ids are
   * present the cache binds the real image over it. As called from createMessageView and
   * renderMembers, avatarId carries the user id and avatarKey the avatar id, and bindAvatar
   * receives them in that order.
   */
  public final ImageView createAvatarView(String name, String avatarId, String avatarKey, boolean forceFetch) {
    ImageView image = new ImageView(this);
    String trimmed = name == null ? "" : name.trim();
    // A null or blank name shows a question mark.
    String letter = trimmed.isEmpty() ? "?" : trimmed.substring(0, 1).toUpperCase(Locale.getDefault());
    // The resolved colour value is part of the key, so a different blue gets its own bitmap.
    String cacheKey = letter + "\n" + (avatarKey == null ? "" : avatarKey) + "\n" + getColor(ColorResources.blue);
    Bitmap generated = generatedAvatars.get(cacheKey);
    if (generated == null) {
      int dim = 96;
      generated = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(generated);
      Paint paint = new Paint();
      paint.setColor(getColor(ColorResources.blue));
      canvas.drawCircle(48, 48, 48, paint);
      paint.setColor(0xFFFFFFFF);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(46);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      paint.setAntiAlias(true);
      // Text is centred horizontally at 48 with its baseline at 62, just below the middle, for a
      // 46px bold glyph.
      canvas.drawText(letter, 48, 62, paint);
      generatedAvatars.put(cacheKey, generated);
    }
    image.setImageBitmap(generated);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    image.setClipToOutline(true);
    image.setOutlineProvider(new RoundOutlineProvider());
    if (attachments != null && avatarId != null && !avatarId.isEmpty() && avatarKey != null && !avatarKey.isEmpty()) {
      attachments.bindAvatar(image, avatarId, avatarKey, forceFetch);
    }
    return image;
  }

  /**
   * Single-line field whose search key on the keyboard runs submit.
   */
  public final EditText createInputField(String hint, String value, Runnable submit) {
    EditText field = ViewFactory.createEditText(this, hint, getColor(ColorResources.ink), getColor(ColorResources.muted));
    field.setText(value);
    field.setSingleLine(true);
    field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    field.setOnEditorActionListener(new ImeSendListener(submit));
    return field;
  }

  // --- Reply context ---

  public final void clearReplyContext() {
    // Also ends edit mode and puts back the send icon, since edit mode shares the context bar and
    // the send button with replies.
    replyToId = "";
    replyAuthor = "";
    replySnippet = "";
    editingMessageId = "";
    if (contextBar != null) contextBar.setVisibility(View.GONE);
    if (sendButton != null) {
      sendButton.setImageResource(DrawableResources.ic_ec_send);
      sendButton.setContentDescription("Отправить");
    }
  }

  /**
   * Closes chat search, clears its state and redraws without highlights.
   */
  public final void closeChatSearch() {
    chatSearchOpen = false;
    chatSearchQuery = "";
    chatSearchIndex = 0;
    if (chatSearchInput != null) {
      hideKeyboard(chatSearchInput);
      chatSearchInput.setText("");
    }
    if (chatTitleBar != null) chatTitleBar.setVisibility(View.VISIBLE);
    if (chatSearchBar != null) chatSearchBar.setVisibility(View.GONE);
    if (chatSearchTools != null) chatSearchTools.setVisibility(View.GONE);
    renderMessages();
  }

  /**
   * Callable from any thread; the status text is applied on the UI thread.
   */
  public final void postUiText(String text) {
    runOnUiThread(new MainActivityStringTask(this, text, 11));
  }

  /**
   * Closes group search and redraws the full list.
   */
  public final void closeGroupSearch() {
    groupSearchOpen = false;
    groupSearchQuery = "";
    groupSearchIndex = 0;
    groupSearchArmKeyboard = false;
    if (groupSearchInput != null) hideKeyboard(groupSearchInput);
    renderGroups(allGroups);
  }

  /**
   * Showing the spinner also clears the old error; hiding it leaves the error in place.
   */
  public final void setLoading(boolean loading) {
    if (progress != null) progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    if (errorView != null && loading) errorView.setText("");
  }

  // Decodes the picked image, applies EXIF rotation and re-encodes it as JPEG no larger than 512px per side.
  public final byte[] compressImage(Uri uri) throws FileNotFoundException {
    // The URI is opened three times because each decoder consumes its stream: once for bounds,
    // once for the sampled decode and once for EXIF.
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    InputStream boundsStream = getContentResolver().openInputStream(uri);
    if (boundsStream == null) throw new IllegalStateException("file_unreadable");
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(boundsStream, null, bounds);
    try {
      boundsStream.close();
    } catch (Exception ignored) {
    }

    InputStream imageStream = getContentResolver().openInputStream(uri);
    if (imageStream == null) throw new IllegalStateException("file_unreadable");
    BitmapFactory.Options decode = new BitmapFactory.Options();
    int sample = 1;
    int width = bounds.outWidth;
    int height = bounds.outHeight;
    // Doubles the sample while both sides stay at least 512 after halving. Example: 4000x3000
    // gives sample 4, so 1000x750 is decoded, and the resize below scales by 0.512 to 512x384.
    // Sampling keeps both decoded sides at or above 512 when the source allows, so the resize only
    // ever shrinks.
    while (width / (sample * 2) >= 512 && height / (sample * 2) >= 512) {
      sample *= 2;
    }
    decode.inSampleSize = sample;
    Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, decode);
    try {
      imageStream.close();
    } catch (Exception ignored) {
    }
    // A stream that cannot be decoded as an image fails with image_decode_failed.
    if (bitmap == null) throw new IllegalStateException("image_decode_failed");

    // EXIF is optional: any failure reading it leaves the bitmap unrotated.
    try {
      InputStream orientationStream = getContentResolver().openInputStream(uri);
      if (orientationStream != null) {
        try {
          ExifInterface exif = new ExifInterface(orientationStream);
          int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
              ExifInterface.ORIENTATION_NORMAL);
          int degrees = 0;
          if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
          else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
          else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
          if (degrees != 0) {
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may return the same object; the old bitmap is recycled only when a new
            // one was made.
            if (rotated != bitmap) {
              bitmap.recycle();
              bitmap = rotated;
            }
          }
        } finally {
          orientationStream.close();
        }
      }
    } catch (Exception ignored) {
    }

    int oldWidth = bitmap.getWidth();
    int oldHeight = bitmap.getHeight();
    // Scales so the longer side becomes 512, never below 1px a side; images already within 512 are
    // kept as they are.
    if (oldWidth > 512 || oldHeight > 512) {
      float scale = Math.min(512.0F / oldWidth, 512.0F / oldHeight);
      Bitmap resized = Bitmap.createScaledBitmap(bitmap,
          Math.max(1, Math.round(oldWidth * scale)),
          Math.max(1, Math.round(oldHeight * scale)), true);
      if (resized != bitmap) bitmap.recycle();
      bitmap = resized;
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // JPEG at quality 85; the working bitmap is recycled once encoded.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
    bitmap.recycle();
    return output.toByteArray();
  }

  // Drops the socket and refresh loop and installs a fresh root layout as the content view.
  public final void createRootLayout() {
    if (socket != null) {
      socket.close();
      socket = null;
    }
    showingBackgroundSettings = false;
    handler.removeCallbacks(refresher);
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    int side = ViewFactory.dp(this, 20);
    int top = ViewFactory.dp(this, 18);
    int bottom = ViewFactory.dp(this, 12);
    root.setPadding(side, top, side, bottom);
    int canvasColor = getColor(ColorResources.chat_canvas);
    int markColor = getColor(ColorResources.chat_canvas_mark);
    float spacing = ViewFactory.dp(this, 18);
    float markSize = Math.max(1.0F, ViewFactory.dp(this, 1));
    // Dotted canvas background: marks every 18dp, each at least 1px.
    root.setBackground(new DotPatternDrawable(spacing, markSize, canvasColor, markColor));
    setContentView(root);
    // The listener gets the base paddings so every insets pass adds the system insets on top of
    // them.
    InsetsListener insetsListener = new InsetsListener(this, side, top, bottom);
    ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
    ViewCompat.requestApplyInsets(root);
  }

  /**
   * Starts at most one sending thread per client id at a time; items without a client id are not
   * sent.
   */
  public final void sendOutboxMessage(JSONObject message) {
    String clientMessageId = message.optString("client_message_id");
    if (!clientMessageId.isEmpty() && outboxSending.add(clientMessageId)) {
      new Thread(new MainActivityJsonTask(this, clientMessageId, message, 1)).start();
    }
  }

  /**
   * Background work screen with a back button, a note and three action buttons, each routed
   * through ActionClickListener.
   */
  public final void showBackgroundSettings() {
    saveUiScreen("background");
    showingBackgroundSettings = true;
    createRootLayout();
    View back = createIconButton(DrawableResources.ic_ec_back, "\u041d\u0430\u0437\u0430\u0434");
    root.addView(back, new LinearLayout.LayoutParams(ViewFactory.dp(this, 48), ViewFactory.dp(this, 48)));
    back.setOnClickListener(new ActionClickListener(this, 3));
    addSpacer(16);
    root.addView(createTitleView("\u0424\u043e\u043d\u043e\u0432\u0430\u044f \u0440\u0430\u0431\u043e\u0442\u0430"));
    root.addView(ViewFactory.createTextView(this,
        "\u0424\u043e\u043d\u043e\u0432\u044b\u0439 \u043c\u043e\u043d\u0438\u0442\u043e\u0440\u0438\u043d\u0433 \u043d\u043e\u0432\u044b\u0445 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439 \u0438 \u0437\u0432\u043e\u043d\u043a\u043e\u0432 \u0432\u043a\u043b\u044e\u0447\u0430\u0435\u0442\u0441\u044f \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438.",
        15, getColor(ColorResources.muted)));
    addSpacer(18);
    addButton("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439",
        new ActionClickListener(this, 4));
    addButton("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u044d\u043d\u0435\u0440\u0433\u043e\u0441\u0431\u0435\u0440\u0435\u0436\u0435\u043d\u0438\u044f",
        new ActionClickListener(this, 5));
    addButton("\u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443",
        new ActionClickListener(this, 6));
  }

  public final void flushPendingHistory() {
    if (pendingHistory && !currentGroupId.isEmpty()) {
      // The flags are cleared before refreshHistory runs, so a new request raised during loading is
      // kept for the next flush and not lost.
      boolean full = pendingHistoryFull;
      pendingHistory = false;
      pendingHistoryFull = false;
      // immediate is false, so a failure of this queued sync shows no offline notice.
      refreshHistory(false, full);
    }
  }

    /**
     * Opens the app's battery usage page when some activity handles it; otherwise, or when that
     * fails, the app details page; a notice appears when neither can be opened.
     */
    public final void openAppSettings() {
        String packageName = getPackageName();
        try {
            Intent intent = new Intent("android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL");
            intent.setData(Uri.parse("package:" + packageName));
            intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
            intent.putExtra("package", packageName);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                return;
            }
        } catch (Exception e) {
            // Экран расхода батареи недоступен — пробуем общие настройки приложения.
        }
        try {
            startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.parse("package:" + packageName)));
        } catch (Exception e) {
            showMessage("Системные настройки недоступны");
        }
    }


    /**
     * Storage screen. Stored retention days map to a three-step slider: up to 7 is step 0, up to
     * 30 step 1, anything more step 2. Example: 14 days shows step 1, and a missing value reads as
     * 7 and shows step 0.
     */
    public final void showCacheSettings() {
        saveUiScreen("cache");
        createRootLayout();
        ImageButton back = createIconButton(R.drawable.ic_ec_back, "Назад");
        root.addView(back, new LinearLayout.LayoutParams(ViewFactory.dp(this, 48), ViewFactory.dp(this, 48)));
        back.setOnClickListener(new MainClickListener(this, 28));
        addSpacer(16);
        root.addView(createTitleView("Хранилище и кэш"));
        SharedPreferences prefs = getPrefs();
        int current = prefs.getInt("cache_retention_days", 7);
        int currentStep = current <= 7 ? 0 : (current <= 30 ? 1 : 2);
        final TextView label = ViewFactory.createTextView(this, "Хранить медиа: " + (currentStep <= 0 ? "неделя" : (currentStep == 1 ? "месяц" : "3 месяца")), 16, getColor(R.color.ink));
        root.addView(label, ViewFactory.fullWidthParams());
        SeekBar slider = new SeekBar(this);
        slider.setMax(2);
        slider.setProgress(currentStep);
        slider.setPadding(0, ViewFactory.dp(this, 12), 0, ViewFactory.dp(this, 8));
        slider.setOnSeekBarChangeListener(new RetentionSeekListener(this, label));
        root.addView(slider, ViewFactory.fullWidthParams());
        TextView hint = ViewFactory.createTextView(this, "Неделя, месяц или 3 месяца", 13, getColor(R.color.muted));
        hint.setPadding(0, 0, 0, ViewFactory.dp(this, 8));
        root.addView(hint, ViewFactory.fullWidthParams());
        addButton("Очистить кэш сейчас", new MainClickListener(this, 29));
    }

    /**
     * Returns groups whose name or status line contains the query, or whose cached messages
     * contain it in text, author name or an attachment name. An empty or blank query returns the
     * same array. Every cached message of each group whose name and status do not match is read on
     * the calling thread.
     */
    public final JSONArray filterGroups(JSONArray src) {
        if (groupSearchQuery.trim().isEmpty()) {
            return src;
        }
        JSONArray out = new JSONArray();
        String q = groupSearchQuery.trim().toLowerCase(Locale.getDefault());
        for (int i = 0; i < src.length(); i++) {
            JSONObject g = src.optJSONObject(i);
            if (g == null) {
                continue;
            }
            boolean match = containsIgnoreCase(g.optString("name", ""), q) || containsIgnoreCase(getGroupStatus(g), q);
            if (!match) {
                JSONArray messages = store.getMessages(g.optString("id", ""));
                for (int j = 0; j < messages.length(); j++) {
                    JSONObject m = messages.optJSONObject(j);
                    if (m == null) {
                        continue;
                    }
                    if (containsIgnoreCase(m.optString("text", ""), q) || containsIgnoreCase(m.optString("author_name", ""), q)) {
                        match = true;
                        break;
                    }
                    JSONArray atts = m.optJSONArray("attachments");
                    if (atts != null) {
                        for (int k = 0; k < atts.length(); k++) {
                            JSONObject a = atts.optJSONObject(k);
                            if (a != null && containsIgnoreCase(a.optString("name", ""), q)) {
                                match = true;
                                break;
                            }
                        }
                    }
                    if (match) {
                        break;
                    }
                }
            }
            if (match) {
                out.put(g);
            }
        }
        return out;
    }

    /**
     * Diagnostics screen: one line per stored log entry with time, level and message; the log box
     * takes the spare height so the export and clear buttons stay below it.
     */
    public final void showDebugScreen() {
        saveUiScreen("debug");
        createRootLayout();
        ImageButton back = createIconButton(R.drawable.ic_ec_back, "Назад");
        root.addView(back, new LinearLayout.LayoutParams(ViewFactory.dp(this, 48), ViewFactory.dp(this, 48)));
        back.setOnClickListener(new MainClickListener(this, 25));
        addSpacer(16);
        root.addView(createTitleView("Диагностика"));
        ScrollView box = new ScrollView(this);
        LinearLayout logs = new LinearLayout(this);
        logs.setOrientation(LinearLayout.VERTICAL);
        box.addView(logs);
        JSONArray arr = store.getDebugLogs();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) {
                continue;
            }
            long ts = item.optLong("timestamp");
            TextView row = ViewFactory.createTextView(this, new SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault()).format(new Date(ts)) + " · " + item.optString("level") + " · " + item.optString("message"), 12, getColor(R.color.muted));
            row.setPadding(0, ViewFactory.dp(this, 4), 0, ViewFactory.dp(this, 4));
            logs.addView(row, ViewFactory.fullWidthParams());
        }
        root.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        addButton("Экспортировать отчёт", new MainClickListener(this, 26));
        addButton("Очистить логи", new MainClickListener(this, 27));
    }

    /**
     * Clears the stored call and call state for the group, and broadcasts CALL_ENDED within the
     * app only when a call id is known; the open-chat fields and banner are cleared only when the
     * group is the open chat.
     */
    public final void endCall(String groupId) {
        if (groupId == null || groupId.isEmpty()) return;
        // The call id stored for the group takes priority. The in-memory id is the fallback only
        // for the open chat, since it belongs to that chat's group.
        String storedCallId = CallStateManager.getCallIdForGroup(groupId);
        String callId = storedCallId.isEmpty() && groupId.equals(currentGroupId) ? currentActiveCallId : storedCallId;
        store.setActiveCall(groupId, "");
        CallService.clearCallState(this, groupId);
        if (callId != null && !callId.isEmpty()) {
            Intent endIntent = new Intent("ru.brateria.CALL_ENDED");
            endIntent.setPackage(getPackageName());
            endIntent.putExtra("group_id", groupId);
            endIntent.putExtra("call_id", callId);
            sendBroadcast(endIntent);
        }
        if (!groupId.equals(currentGroupId)) {
            return;
        }
        currentActiveCallId = "";
        activeCallJoinable = false;
        removeCallBanner();
    }

    /**
     * Rebuilds the group list screen from the given array. It records the screen, forgets the open
     * chat and its call, and drops the banner before the new root replaces the old one. Afterwards
     * it starts the background service, stores the list signature, reschedules the 5-second poll,
     * re-applies search, and, if shared content is waiting, opens the only group or asks which
     * group gets it.
     */
    public final void renderGroups(JSONArray groups) {
        saveUiScreen("groups");
        allGroups = groups != null ? groups : new JSONArray();
        JSONArray shown = filterGroups(allGroups);
        currentGroupId = "";
        currentGroupName = "";
        currentActiveCallId = "";
        activeCallBanner = null;
        createRootLayout();
        if (groupSearchOpen) {
            // Когда поиск открыт, верхняя строка превращается в строку ввода с кнопкой закрытия,
            // а под ней появляется полоса статуса с переходом к предыдущему/следующему совпадению.
            LinearLayout searchBar = new LinearLayout(this);
            searchBar.setGravity(Gravity.CENTER_VERTICAL);
            ImageButton closeSearch = createIconButton(R.drawable.ic_ec_back, "Назад");
            closeSearch.setOnClickListener(new ActionClickListener(this, 9));
            searchBar.addView(closeSearch, new LinearLayout.LayoutParams(ViewFactory.dp(this, 44), ViewFactory.dp(this, 44)));
            groupSearchInput = createInputField("Поиск по чатам и сообщениям", groupSearchQuery, new GroupSearchOrProfileTask(this, 0));
            LinearLayout.LayoutParams siParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            siParams.setMargins(ViewFactory.dp(this, 8), 0, ViewFactory.dp(this, 8), 0);
            searchBar.addView(groupSearchInput, siParams);
            ImageButton clearSearch = createIconButton(R.drawable.ic_search_close, "Закрыть поиск");
            clearSearch.setOnClickListener(new ActionClickListener(this, 10));
            searchBar.addView(clearSearch, new LinearLayout.LayoutParams(ViewFactory.dp(this, 44), ViewFactory.dp(this, 44)));
            // Focus is requested only on the render that opened search, so later redraws while
            // typing leave the keyboard alone.
            if (groupSearchArmKeyboard) {
                groupSearchArmKeyboard = false;
                final EditText armed = groupSearchInput;
                armed.post(new ViewActionRunnable(this, armed, 2));
            }
            root.addView(searchBar, ViewFactory.fullWidthParams());
            LinearLayout searchNavBar = new LinearLayout(this);
            searchNavBar.setGravity(Gravity.CENTER_VERTICAL);
            searchNavBar.setPadding(ViewFactory.dp(this, 8), ViewFactory.dp(this, 4), 0, ViewFactory.dp(this, 4));
            groupSearchStatus = ViewFactory.createTextView(this, "", 14, getColor(R.color.muted));
            searchNavBar.addView(groupSearchStatus, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            final ImageButton prevBtn = createIconButton(R.drawable.ic_search_up, "Предыдущее совпадение");
            final ImageButton nextBtn = createIconButton(R.drawable.ic_search_down, "Следующее совпадение");
            prevBtn.setOnClickListener(new ActionClickListener(this, 7));
            nextBtn.setOnClickListener(new ActionClickListener(this, 8));
            searchNavBar.addView(prevBtn, new LinearLayout.LayoutParams(ViewFactory.dp(this, 40), ViewFactory.dp(this, 40)));
            searchNavBar.addView(nextBtn, new LinearLayout.LayoutParams(ViewFactory.dp(this, 40), ViewFactory.dp(this, 40)));
            root.addView(searchNavBar, ViewFactory.fullWidthParams());
        }
        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        // The normal top bar stays in the layout but is hidden while search is open.
        topBar.setVisibility(groupSearchOpen ? View.GONE : View.VISIBLE);
        TextView title = createTitleView("Ваши чаты");
        title.setOnClickListener(new MainClickListener(this, 9));
        topBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ImageButton search = createIconButton(R.drawable.ic_ec_search, "Поиск по чатам и сообщениям");
        topBar.addView(search, new LinearLayout.LayoutParams(ViewFactory.dp(this, 44), ViewFactory.dp(this, 44)));
        search.setOnClickListener(new MainClickListener(this, 10));
        ImageButton settingsButton = createIconButton(R.drawable.ic_ec_settings, "Настройки");
        topBar.addView(settingsButton, new LinearLayout.LayoutParams(ViewFactory.dp(this, 44), ViewFactory.dp(this, 44)));
        root.addView(topBar, ViewFactory.fullWidthParams());
        settingsButton.setOnClickListener(new MainClickListener(this, 11));
        if (getPrefs().getBoolean("debug_mode", false)) {
            TextView debug = ViewFactory.createTextView(this, "Режим отладки активен", 12, getColor(R.color.error));
            debug.setPadding(0, ViewFactory.dp(this, 6), 0, 0);
            root.addView(debug, ViewFactory.fullWidthParams());
        }
        View addGroup = ViewFactory.createButton(this, "＋ Добавить группу", Color.WHITE, getColor(R.color.blue));
        LinearLayout.LayoutParams addGroupParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addGroupParams.setMargins(0, ViewFactory.dp(this, 8), 0, ViewFactory.dp(this, 8));
        root.addView(addGroup, addGroupParams);
        addGroup.setOnClickListener(new MainClickListener(this, 12));
        ScrollView box = new ScrollView(this);
        groupListScroll = box;
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, ViewFactory.dp(this, 10), 0, ViewFactory.dp(this, 20));
        box.addView(list);
        root.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // The empty text differs between having no groups and having no search results.
        if (shown.length() == 0) {
            TextView empty = ViewFactory.createTextView(this, groupSearchQuery.isEmpty() ? "Вы пока не состоите ни в одной группе." : "Ничего не найдено.", 16, getColor(R.color.muted));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, ViewFactory.dp(this, 40), 0, 0);
            list.addView(empty, ViewFactory.fullWidthParams());
        } else {
            for (int i = 0; i < shown.length(); i++) {
                JSONObject group = shown.optJSONObject(i);
                if (group == null) {
                    continue;
                }
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(ViewFactory.dp(this, 14), ViewFactory.dp(this, 12), ViewFactory.dp(this, 14), ViewFactory.dp(this, 12));
                row.setBackground(ViewFactory.roundedBackground(getColor(R.color.surface), 7, this));
                row.addView(createAvatarView(group.optString("name", "?"), null, null, false), new LinearLayout.LayoutParams(ViewFactory.dp(this, 48), ViewFactory.dp(this, 48)));
                LinearLayout textBox = new LinearLayout(this);
                textBox.setOrientation(LinearLayout.VERTICAL);
                textBox.setPadding(ViewFactory.dp(this, 14), 0, 0, 0);
                TextView name = ViewFactory.createTextView(this, group.optString("name", ""), 17, getColor(R.color.ink));
                name.setTypeface(null, Typeface.BOLD);
                String previewText;
                // Without a query the second line is the status line; with one it shows the newest
                // cached message containing the query, prefixed with its author when known.
                if (groupSearchQuery.isEmpty()) {
                    previewText = getGroupStatus(group);
                } else {
                    // При активном поиске вторая строка карточки показывает последнее найденное сообщение.
                    String needle = groupSearchQuery;
                    String hit = null;
                    JSONArray messages = store.getMessages(group.optString("id", ""));
                    for (int j = messages.length() - 1; j >= 0; j--) {
                        JSONObject m = messages.optJSONObject(j);
                        if (m == null) {
                            continue;
                        }
                        String text = m.optString("text", "");
                        if (containsIgnoreCase(text, needle)) {
                            String author = m.optString("author_name", "");
                            hit = author.isEmpty() ? text : author + ": " + text;
                            break;
                        }
                    }
                    previewText = hit != null ? hit : getGroupStatus(group);
                }
                TextView status = ViewFactory.createTextView(this, previewText, 14, getColor(R.color.muted));
                status.setMaxLines(2);
                status.setEllipsize(TextUtils.TruncateAt.END);
                textBox.addView(name, ViewFactory.fullWidthParams());
                textBox.addView(status, ViewFactory.fullWidthParams());
                int unreadCount = group.optInt("unread_count", 0);
                row.addView(textBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                // The unread badge is added only for a positive count.
                if (unreadCount > 0) {
                    TextView badge = ViewFactory.createTextView(this, String.valueOf(unreadCount), 12, Color.WHITE);
                    badge.setGravity(Gravity.CENTER);
                    badge.setTypeface(null, Typeface.BOLD);
                    badge.setBackground(ViewFactory.roundedBackground(getColor(R.color.blue), 18, this));
                    row.addView(badge, new LinearLayout.LayoutParams(ViewFactory.dp(this, 30), ViewFactory.dp(this, 30)));
                }
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowParams.setMargins(0, 0, 0, ViewFactory.dp(this, 10));
                list.addView(row, rowParams);
                row.setOnClickListener(new MessageActionClickListener(this, group, 2));
            }
        }
        // Runs on every render of the list and sets background_enabled each time.
        startBackgroundService();
        groupsFingerprint = buildGroupsSignature(allGroups);
        handler.removeCallbacks(groupsRefresher);
        if ("groups".equals(currentScreen)) {
            handler.postDelayed(groupsRefresher, 5000L);
        }
        if (groupSearchOpen && !groupSearchQuery.isEmpty()) {
            updateGroupSearch();
        }
        // With one group the shared content goes straight to it; with several a picker asks; with
        // none it stays pending.
        if (!pendingShareUris.isEmpty() || !pendingShareText.isEmpty()) {
            if (allGroups.length() == 1) {
                JSONObject onlyGroup = allGroups.optJSONObject(0);
                if (onlyGroup != null) {
                    openChat(onlyGroup.optString("id"), onlyGroup.optString("name"));
                }
            } else if (allGroups.length() > 1) {
                ArrayList<String> names = new ArrayList<String>();
                for (int i2 = 0; i2 < allGroups.length(); i2++) {
                    JSONObject candidate = allGroups.optJSONObject(i2);
                    if (candidate != null) {
                        names.add(candidate.optString("name"));
                    }
                }
                MaterialAlertDialogBuilder picker = new MaterialAlertDialogBuilder(this);
                picker.setTitle("Куда отправить");
                picker.setItems(names.toArray(new String[0]), new DialogChoiceListener(this, allGroups, 1));
                picker.setNegativeButton("Отмена", new ThemeChoiceListener(this, 1));
                picker.show();
            }
        }
    }

    /**
     * Join screen; the invite field is pre-filled from a pending deep-link token.
     */
    public final void showJoinScreen() {
        saveUiScreen(SCREEN_JOIN);
        createRootLayout();

        ImageButton back = createIconButton(R.drawable.ic_ec_back, "\u041d\u0430\u0437\u0430\u0434");
        root.addView(back, new LinearLayout.LayoutParams(ViewFactory.dp(this, 48), ViewFactory.dp(this, 48)));
        back.setOnClickListener(new ActionClickListener(this, 1));

        addSpacer(18);
        root.addView(createTitleView("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0433\u0440\u0443\u043f\u043f\u0443"));
        root.addView(ViewFactory.createTextView(this,
                "\u0412\u0441\u0442\u0430\u0432\u044c\u0442\u0435 \u043a\u043e\u0434 \u0438\u043b\u0438 \u043f\u043e\u043b\u043d\u0443\u044e \u0441\u0441\u044b\u043b\u043a\u0443-\u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u0435.",
                16, getColor(ColorResources.muted)));
        addSpacer(20);
        inviteInput = ViewFactory.createEditText(this,
                "\u041a\u043e\u0434 \u0438\u043b\u0438 \u0441\u0441\u044b\u043b\u043a\u0430 \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u044f",
                getColor(ColorResources.ink), getColor(ColorResources.muted));
        inviteInput.setText(pendingInvite);
        root.addView(inviteInput, ViewFactory.fullWidthParams());
        addSpacer(14);
        View join = ViewFactory.createButton(this,
                "\u041f\u0440\u0438\u0441\u043e\u0435\u0434\u0438\u043d\u0438\u0442\u044c\u0441\u044f", -1,
                getColor(ColorResources.blue));
        root.addView(join, ViewFactory.fullWidthParams());
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        root.addView(progress, ViewFactory.fullWidthParams());
        errorView = ViewFactory.createTextView(this, "", 14, getColor(ColorResources.error));
        errorView.setPadding(0, ViewFactory.dp(this, 12), 0, 0);
        root.addView(errorView, ViewFactory.fullWidthParams());
        join.setOnClickListener(new ActionClickListener(this, 2));
    }

    /**
     * A 1px-wide empty view of the given height in dp, for vertical spacing in the root column.
     */
    public final void addSpacer(int height) {
        View spacer = new View(this);
        root.addView(spacer, new LinearLayout.LayoutParams(1, ViewFactory.dp(this, height)));
    }

    /**
     * Members screen for the open chat; does nothing without one. It starts with the short list
     * and loads members in the background.
     */
    public final void showMembers() {
        if (currentGroupId.isEmpty()) return;
        showAllMembers = false;
        saveUiScreen(SCREEN_MEMBERS);
        createRootLayout();

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton back = createIconButton(R.drawable.ic_ec_back, "\u041d\u0430\u0437\u0430\u0434");
        head.addView(back, new LinearLayout.LayoutParams(ViewFactory.dp(this, 48), ViewFactory.dp(this, 48)));
        back.setOnClickListener(new ActionClickListener(this, 0));
        TextView title = createTitleView("\u0423\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0438");
        title.setPadding(ViewFactory.dp(this, 8), 0, 0, 0);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(head, ViewFactory.fullWidthParams());

        ScrollView scroll = new ScrollView(this);
        memberList = new LinearLayout(this);
        memberList.setOrientation(LinearLayout.VERTICAL);
        memberList.setPadding(0, ViewFactory.dp(this, 8), 0, ViewFactory.dp(this, 20));
        scroll.addView(memberList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        refreshMembers();
        // The group's socket brings presence.updated, which refreshes this screen.
        reconnectSocket();
    }

    /**
     * The group id is captured now, so the worker loads the group that was open when asked.
     */
    public final void refreshMembers() {
        String groupId = currentGroupId;
        new Thread(new MainActivityStringTask(this, groupId, 0)).start();
    }

    /**
     * Records the screen first, so a restart with this saved screen opens the system page again
     * through openScreen.
     */
    public final void openNotificationSettings() {
        saveUiScreen(SCREEN_NOTIFICATIONS);
        try {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(i);
        } catch (Exception e) {
            showMessage("\u0421\u0438\u0441\u0442\u0435\u043c\u043d\u044b\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b");
        }
    }

    /**
     * Hides the keyboard for the view's window; a null view is ignored.
     */
    public final void hideKeyboard(View view) {
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (input != null && view != null) input.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Profile screen: shows the letter avatar at once, then loadProfileAvatar binds the real one,
     * and a background task starts.
     */
    public final void showProfile() {
        saveUiScreen(SCREEN_PROFILE);
        createRootLayout();
        ImageButton back = createIconButton(R.drawable.ic_ec_back, "\u041d\u0430\u0437\u0430\u0434");
        root.addView(back, new LinearLayout.LayoutParams(ViewFactory.dp(this, 48), ViewFactory.dp(this, 48)));
        back.setOnClickListener(new ActionClickListener(this, 11));
        addSpacer(16);
        root.addView(createTitleView("\u041f\u0440\u043e\u0444\u0438\u043b\u044c"));
        profileAvatarView = new ImageView(this);
        profileAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        profileAvatarView.setClipToOutline(true);
        profileAvatarView.setOutlineProvider(new RoundOutlineProvider());
        // The placeholder takes its drawable from a throwaway view, so the same letter bitmap
        // cache is used.
        profileAvatarView.setImageDrawable(createAvatarView(currentDisplayName.isEmpty() ? "?" : currentDisplayName, null, null, false).getDrawable());
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(ViewFactory.dp(this, 96), ViewFactory.dp(this, 96));
        avatarParams.gravity = Gravity.CENTER_HORIZONTAL;
        avatarParams.setMargins(0, 0, 0, ViewFactory.dp(this, 16));
        root.addView(profileAvatarView, avatarParams);
        nameInput = ViewFactory.createEditText(this,
                "\u041e\u0442\u043e\u0431\u0440\u0430\u0436\u0430\u0435\u043c\u043e\u0435 \u0438\u043c\u044f",
                getColor(ColorResources.ink), getColor(ColorResources.muted));
        root.addView(nameInput, ViewFactory.fullWidthParams());
        addSpacer(14);
        addButton("\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0430\u0432\u0430\u0442\u0430\u0440", new ActionClickListener(this, 12));
        addButton("\u0421\u0434\u0435\u043b\u0430\u0442\u044c \u0444\u043e\u0442\u043e", new ActionClickListener(this, 13));
        addButton("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0430\u0432\u0430\u0442\u0430\u0440", new ActionClickListener(this, 14));
        attachmentStatus = ViewFactory.createTextView(this, "", 12, getColor(ColorResources.muted));
        root.addView(attachmentStatus, ViewFactory.fullWidthParams());
        pendingFilesView = new LinearLayout(this);
        pendingFilesView.setOrientation(LinearLayout.VERTICAL);
        root.addView(pendingFilesView, ViewFactory.fullWidthParams());
        View save = ViewFactory.createButton(this, "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", Color.WHITE, getColor(ColorResources.blue));
        root.addView(save, ViewFactory.fullWidthParams());
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        root.addView(progress, ViewFactory.fullWidthParams());
        errorView = ViewFactory.createTextView(this, "", 14, getColor(ColorResources.error));
        errorView.setPadding(0, ViewFactory.dp(this, 10), 0, 0);
        root.addView(errorView, ViewFactory.fullWidthParams());
        save.setOnClickListener(new ActionClickListener(this, 15));
        loadProfileAvatar();
        new Thread(new GroupSearchOrProfileTask(this, 1)).start();
    }

    /**
     * Borderless icon button with a transparent background and 2dp padding; the description is its
     * accessibility label.
     */
    public final ImageButton createIconButton(int icon, String description) {
        ImageButton b = new ImageButton(this); b.setImageResource(icon); b.setScaleType(ImageView.ScaleType.FIT_CENTER); b.setBackgroundColor(0x00000000); b.setContentDescription(description); b.setPadding(ViewFactory.dp(this, 2), ViewFactory.dp(this, 2), ViewFactory.dp(this, 2), ViewFactory.dp(this, 2)); return b;
    }

    /**
     * Settings menu screen with six full-width buttons, each routed through MainClickListener.
     */
    public final void showSettings() {
        saveUiScreen(SCREEN_SETTINGS);
        createRootLayout();
        ImageButton back = createIconButton(R.drawable.ic_ec_back, "\u041d\u0430\u0437\u0430\u0434");
        back.setContentDescription("\u041d\u0430\u0437\u0430\u0434");
        root.addView(back, new LinearLayout.LayoutParams(ViewFactory.dp(this, 48), ViewFactory.dp(this, 48)));
        back.setOnClickListener(new MainClickListener(this, 18));
        addSpacer(16);
        root.addView(createTitleView("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438"));
        addButton("\u041f\u0440\u043e\u0444\u0438\u043b\u044c", new MainClickListener(this, 19));
        addButton("\u0422\u0435\u043c\u0430 \u043e\u0444\u043e\u0440\u043c\u043b\u0435\u043d\u0438\u044f", new MainClickListener(this, 20));
        addButton("\u0424\u043e\u043d\u043e\u0432\u0430\u044f \u0440\u0430\u0431\u043e\u0442\u0430", new MainClickListener(this, 21));
        addButton("\u0425\u0440\u0430\u043d\u0438\u043b\u0438\u0449\u0435 \u0438 \u043a\u044d\u0448", new MainClickListener(this, 22));
        addButton("\u0414\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u043a\u0430", new MainClickListener(this, 23));
        addButton("\u0412\u044b\u0439\u0442\u0438", new MainClickListener(this, 24));
    }

    /**
     * Blocking join request for a call, so callers run it on worker threads. A reply that is not a
     * JSON object throws JSONException.
     */
    public final JSONObject joinCall(String groupId, String callId) throws JSONException {
        String response = api.executeRequest("POST", "/api/v1/groups/" + groupId + "/calls/" + callId + "/join", "{}", false, false);
        return new JSONObject(response);
    }

    /**
     * Welcome and sign-in screen: the name field is pre-filled from preferences and the invite
     * field from pendingInvite; a background task starts as soon as the screen is built.
     */
    public final void showWelcome() {
        saveUiScreen(SCREEN_WELCOME);
        createRootLayout();
        TextView title = ViewFactory.createTextView(this, "BrateRiaRu", 18, getColor(ColorResources.blue));
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);
        connectionView = ViewFactory.createTextView(this,
                "\u0412\u0435\u0440\u0441\u0438\u044f 0.9.19 \u00b7 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0430\u2026",
                13, getColor(ColorResources.muted));
        connectionView.setPadding(0, ViewFactory.dp(this, 5), 0, 0);
        root.addView(connectionView, ViewFactory.fullWidthParams());
        addSpacer(22);
        root.addView(createTitleView("\u0412\u0430\u0448 \u043f\u0440\u043e\u0444\u0438\u043b\u044c"));
        root.addView(ViewFactory.createTextView(this,
                "\u0423\u043a\u0430\u0436\u0438\u0442\u0435 \u0438\u043c\u044f, \u043f\u043e\u0434 \u043a\u043e\u0442\u043e\u0440\u044b\u043c \u0432\u0430\u0441 \u0443\u0432\u0438\u0434\u044f\u0442 \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0438 \u0447\u0430\u0442\u043e\u0432.",
                16, getColor(ColorResources.muted)));
        addSpacer(24);
        nameInput = ViewFactory.createEditText(this, "\u0412\u0430\u0448\u0435 \u0438\u043c\u044f", getColor(ColorResources.ink), getColor(ColorResources.muted));
        SharedPreferences prefs = getPrefs();
        nameInput.setText(prefs.getString("name", ""));
        root.addView(nameInput, ViewFactory.fullWidthParams());
        addSpacer(12);
        inviteInput = ViewFactory.createEditText(this,
                "\u041a\u043e\u0434 \u0438\u043b\u0438 \u0441\u0441\u044b\u043b\u043a\u0430 \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u044f",
                getColor(ColorResources.ink), getColor(ColorResources.muted));
        inviteInput.setText(pendingInvite);
        root.addView(inviteInput, ViewFactory.fullWidthParams());
        addSpacer(20);
        View save = ViewFactory.createButton(this, "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", Color.WHITE, getColor(ColorResources.blue));
        root.addView(save, ViewFactory.fullWidthParams());
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        root.addView(progress, ViewFactory.fullWidthParams());
        errorView = ViewFactory.createTextView(this, "", 14, getColor(ColorResources.error));
        errorView.setPadding(0, ViewFactory.dp(this, 12), 0, 0);
        root.addView(errorView, ViewFactory.fullWidthParams());
        save.setOnClickListener(new MainClickListener(this, 17));
        new Thread(new MainActivityTask(this, 24)).start();
    }

    /**
     * Creates a timestamped file under the cache's camera folder, shares it with the camera app
     * through the package's file provider with read and write grants, and starts the capture. Any
     * failure, such as no app able to take the picture, shows a notice.
     */
    public final void launchCamera() {
        try {
            File dir = new File(getCacheDir(), "camera"); if (!dir.exists()) dir.mkdirs(); File file = new File(dir, "avatar-" + System.currentTimeMillis() + ".jpg"); cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file); Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); i.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); startActivityForResult(i, REQUEST_CAPTURE_AVATAR);
        } catch (Exception e) { showMessage("\u041a\u0430\u043c\u0435\u0440\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430"); }
    }

    /**
     * Marks background work as enabled, asks for the notification permission once on Android 13
     * and later (a preference flag stops it asking again), then starts the foreground service; a
     * start failure shows the exception class name.
     */
    public final void startBackgroundService() {
        getPrefs().edit().putBoolean("background_enabled", true).apply();
        try { if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED && !getPrefs().getBoolean("notification_permission_requested", false)) { getPrefs().edit().putBoolean("notification_permission_requested", true).apply(); requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION); } } catch (Exception ignored) {}
        try { startForegroundService(new Intent(this, BackgroundService.class)); } catch (Exception e) { showMessage("\u0424\u043e\u043d\u043e\u0432\u0430\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430: " + e.getClass().getSimpleName()); }
    }

    // Drops the local copy of a group once the server reports the user is no longer a member.
    public final boolean handleGroupAccessError(String groupId, Exception error) {
        // Only a 403 whose body mentions group_membership_required, in any case, counts. The
        // group's rows are deleted from groups, messages and outbox, a UI task is posted, and true
        // tells the caller the error has been handled.
        if (!(error instanceof ApiHttpException)) return false;
        ApiHttpException http = (ApiHttpException) error;
        String body = http.body == null ? "" : http.body.toLowerCase(Locale.ROOT);
        boolean forbidden = http.status == 403 && body.contains("group_membership_required");
        if (!forbidden) return false;
        if (groupId != null && !groupId.isEmpty()) {
            SQLiteDatabase db = store.getWritableDatabase();
            db.delete("groups", "id=?", new String[]{groupId});
            db.delete("messages", "group_id=?", new String[]{groupId});
            db.delete("outbox", "group_id=?", new String[]{groupId});
        }
        runOnUiThread(new MainActivityStringTask(this, groupId, 2));
        return true;
    }

    /**
     * Replaces any open socket with a new one for the current group.
     */
    public final void reconnectSocket() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        socket = new GroupSocketClient(api.getActiveServer(), currentGroupId, api, new MainActivityCallback(this));
        socket.connect();
    }

    /**
     * Shows cached groups at once when there are any, then starts a worker with the same cache.
     */
    public final void restoreCachedGroups() {
        JSONArray cached = store.getGroups();
        if (cached.length() > 0) renderGroups(cached);
        new Thread(new GroupsUiTask(this, cached, 3)).start();
    }

    /**
     * Coalesces syncs: while one is running, later requests only set pendingHistory and OR in the
     * full flag, so three requests during one sync become one follow-up. The group id is captured
     * so the worker syncs the chat open at the time of asking.
     */
    public final void refreshHistory(boolean immediate, boolean full) {
        if (currentGroupId.isEmpty()) return;
        if (refreshInFlight) {
            pendingHistory = true;
            pendingHistoryFull = pendingHistoryFull || full;
            return;
        }
        refreshInFlight = true;
        String groupId = currentGroupId;
        new Thread(() -> syncMessages(this, full, groupId, immediate)).start();
    }

    /**
     * Install permission comes first: without it the URL and hash are kept and the system
     * permission page opens, and onResume continues once it is granted. With it, the download
     * starts on a worker thread and repeated calls are ignored until it ends.
     */
    public final void installUpdate(String url, String sha) {
        if (url == null || url.isEmpty() || updateDownloadRunning) return;
        if (!getPackageManager().canRequestPackageInstalls()) {
            pendingUpdateUrl = url;
            pendingUpdateSha = sha == null ? "" : sha;
            try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); showMessage("\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0443 \u0438 \u0432\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c \u0432 BrateRiaRu"); }
            catch (Exception e) { showMessage("\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0443 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439 \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f"); }
            return;
        }
        updateDownloadRunning = true;
        showMessage("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f\u2026");
        new Thread(new MainActivityStringPairTask(this, url, sha == null ? "" : sha, 1)).start();
    }

    // Moves the chat search cursor by step, wrapping around the matches.
    public final void moveChatSearch(int step) {
        // Example: 3 matches, index 0 and step -1 give (3 - 1) % 3 = 2, the last match; index 2
        // and step 1 give 0.
        ArrayList matches = findMessageMatches(chatSearchQuery);
        if (matches.isEmpty()) {
            if (chatSearchStatus != null) chatSearchStatus.setText("\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e");
            return;
        }
        int next = chatSearchIndex + step;
        chatSearchIndex = (matches.size() + next) % matches.size();
        showChatSearchMatch();
    }

    // Moves the group search cursor by step, wrapping around the matches.
    public final void moveGroupSearch(int step) {
        // Same wrap as moveChatSearch over the filtered group rows; with no matches only the
        // status line changes.
        JSONArray matches = filterGroups(allGroups);
        if (matches.length() == 0) {
            if (groupSearchStatus != null) groupSearchStatus.setText("\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e");
            return;
        }
        int next = groupSearchIndex + step;
        groupSearchIndex = (matches.length() + next) % matches.length();
        updateGroupSearch();
    }

    /**
     * Binds the stored avatar when both ids are known; otherwise a background task fetches them.
     */
    public final void loadProfileAvatar() {
        if (profileAvatarView == null) return;
        if (!currentUserId.isEmpty() && !currentAvatarId.isEmpty()) {
            attachments.bindAvatar(profileAvatarView, currentUserId, currentAvatarId, true);
            return;
        }
        new Thread(new MainActivityTask(this, 1)).start();
    }

    /**
     * Starts a background refresh of the open group; does nothing without one.
     */
    public final void refreshCurrentGroup() {
        if (currentGroupId.isEmpty()) return;
        String groupId = currentGroupId;
        new Thread(new MainActivityStringTask(this, groupId, 7)).start();
    }

  /**
   * Moves the read position only forward. It skips when the local read_seq is already at or above
   * seq, so repeated renders send nothing; otherwise it updates the local row before the request,
   * and a failed request is ignored. Example: local 40 and seq 42 store and post 42; seq 0 never
   * passes, since an unknown group counts as 0.
   */
  public final void markGroupRead(String groupId, long seq) {
    if (groupId == null || groupId.isEmpty() || seq < 0) return;
    long known = 0;
    JSONArray groups = store.getGroups();
    for (int i = 0; i < groups.length(); i++) {
      JSONObject o = groups.optJSONObject(i);
      if (o != null && o.optString("id").equals(groupId))
        known = o.optLong("read_seq", 0);
    }
    if (known >= seq) return;
    ContentValues values = new ContentValues();
    values.put("read_seq", Long.valueOf(seq));
    store.getWritableDatabase().update("groups", values, "id=?", new String[]{groupId});
    new Thread(() -> {
      try { JSONObject body=new JSONObject(); body.put("group_seq", seq);
        api.request("POST","/api/v1/groups/"+groupId+"/read", body.toString()); }
      catch (Exception ignore) { }
    }).start();
  }

  /**
   * 28sp bold title with an 8dp bottom gap.
   */
  public final TextView createTitleView(String text) {
    TextView t = ViewFactory.createTextView(this, text, 28, getColor(ColorResources.ink));
    t.setTypeface(null, Typeface.BOLD);
    t.setPadding(0, 0, 0, ViewFactory.dp(this, 8));
    return t;
  }

  /**
   * Sets the current screen and saves it; for chat and members the open group's id and name are
   * saved too, so openScreen can reopen that group.
   */
  public final void saveUiScreen(String screen) {
    currentScreen = screen;
    SharedPreferences.Editor editor = getPrefs()
        .edit()
        .putString("ui_screen", currentScreen);
    if ("chat".equals(currentScreen) || "members".equals(currentScreen))
      editor.putString("ui_group_id", currentGroupId)
          .putString("ui_group_name", currentGroupName);
    editor.apply();
  }

  /**
   * Posts the notice to the UI thread, so any thread can call it.
   */
  public final void showMessage(String text) { runOnUiThread(new MainActivityStringTask(this, text, 8)); }

  /**
   * Builds one chat bubble. Own messages sit on the right with the own colour and a status line,
   * others on the left, and a bubble is at most 64% of the screen width. Parts are added in order:
   * header with avatar and time, reply quote, text with search highlights, attachments, edited
   * mark, status and reactions. The message id becomes the view tag, used for scrolling to a
   * message.
   */
  public final MaxWidthLinearLayout createMessageView(JSONObject msg) {
    boolean own = currentUserId.equals(msg.optString("user_id"));
    int maxW = (int) (getResources().getDisplayMetrics().widthPixels * 0.64f);
    MaxWidthLinearLayout row = new MaxWidthLinearLayout(this, this, maxW);
    row.setOrientation(LinearLayout.VERTICAL);
    row.setPadding(ViewFactory.dp(this, 14), ViewFactory.dp(this, 9), ViewFactory.dp(this, 14), ViewFactory.dp(this, 10));
    row.setBackground(ViewFactory.roundedBackground(
        getColor(own ? ColorResources.bubble_own : ColorResources.surface),
        7,
        this));

    String author = own ? (currentDisplayName + " (Вы)") : msg.optString("author_name", "Участник");
    long ts = msg.optLong("created_at_ms");
    // A missing or zero timestamp shows no time.
    String time = ts <= 0 ? "" : new SimpleDateFormat("dd.MM, HH:mm", Locale.getDefault()).format(new Date(ts));
    TextView meta = ViewFactory.createTextView(this, author + "  ·  " + time, 12,
        getColor(own ? ColorResources.blue : ColorResources.muted));
    meta.setTypeface(null, Typeface.BOLD);
    meta.setSingleLine(true);
    meta.setEllipsize(TextUtils.TruncateAt.END);
    meta.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
    meta.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.addView(createAvatarView(author, msg.optString("user_id", ""), resolveAvatarId(msg), own),
        new LinearLayout.LayoutParams(ViewFactory.dp(this, 34), ViewFactory.dp(this, 34)));
    LinearLayout.LayoutParams headerText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    headerText.setMargins(ViewFactory.dp(this, 8), 0, 0, 0);
    header.addView(meta, headerText);
    row.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    JSONObject reply = msg.optJSONObject("reply_preview");
    if (reply != null) {
      String preview = InviteUtils.makeSnippet(reply.optString("text", ""));
      TextView quote = ViewFactory.createTextView(this,
          "↩ " + reply.optString("author_name", "Участник") + ": " + preview, 12,
          getColor(ColorResources.muted));
      quote.setMaxLines(5);
      quote.setEllipsize(TextUtils.TruncateAt.END);
      quote.setPadding(0, ViewFactory.dp(this, 4), 0, ViewFactory.dp(this, 2));
      // The quote's target id falls back to reply_to_id when the preview has none.
      String replyId = reply.optString("id", msg.optString("reply_to_id", ""));
      quote.setOnClickListener(new ObjectClickListener(this, replyId, 2));
      row.addView(quote, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    String text = msg.optString("text", "");
    if (!text.isEmpty()) {
      TextView body = new TextView(this);
      CharSequence formatted = MarkdownFormatter.formatMarkdown(getColor(ColorResources.blue), text);
      if (chatSearchQuery != null && !chatSearchQuery.trim().isEmpty()) {
        // Highlight every case-insensitive match of the search query.
        SpannableString sp = new SpannableString(formatted);
        String plain = sp.toString().toLowerCase(Locale.getDefault());
        String needle = chatSearchQuery.trim().toLowerCase(Locale.getDefault());
        int index = plain.indexOf(needle);
        while (index >= 0) {
          sp.setSpan(new BackgroundColorSpan(Color.argb(180, 255, 214, 10)), index, index + needle.length(), 0);
          sp.setSpan(new ForegroundColorSpan(Color.BLACK), index, index + needle.length(), 0);
          index = plain.indexOf(needle, index + needle.length());
        }
        formatted = sp;
      }
      body.setText(formatted);
      body.setTextSize(16);
      body.setTextColor(getColor(ColorResources.ink));
      body.setPadding(0, ViewFactory.dp(this, 4), 0, 0);
      row.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    JSONArray files = msg.optJSONArray("attachments");
    if (files != null) for (int i = 0; i < files.length(); i++) {
      JSONObject a = files.optJSONObject(i);
      if (a == null) continue;
      String name = sanitizeFileName(a.optString("name", "file"));
      String contentType = a.optString("content_type", "application/octet-stream");
      // Images and videos get a preview above the download link; other types only get the link.
      boolean visualAttachment =
          contentType.startsWith("image/") || contentType.startsWith("video/");
      if (visualAttachment) {
        FrameLayout media = new FrameLayout(this);
        ImageView photo = new ImageView(this);
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photo.setBackgroundColor(getColor(ColorResources.divider));
        photo.setContentDescription("Предпросмотр " + name);
        int maxWidth = Math.max(1, getResources().getDisplayMetrics().widthPixels - ViewFactory.dp(this, 120));
        int maxHeight = ViewFactory.dp(this, 260);
        // Known dimensions size the preview within the screen width less 120dp and 260dp of
        // height; unknown ones get 220x150dp.
        int[] bounds = attachments.getDimensions(a.optString("id", ""));
        int[] size = bounds == null ? null : MediaCache.computeScaledSize(bounds[0], bounds[1], maxWidth, maxHeight);
        int width = size == null ? ViewFactory.dp(this, 220) : size[0];
        int height = size == null ? ViewFactory.dp(this, 150) : size[1];
        photo.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        media.addView(photo);
        Button retry = ViewFactory.createButton(this, "Повтор", Color.WHITE,
            getColor(ColorResources.blue));
        retry.setContentDescription("Повторить загрузку " + name);
        retry.setVisibility(View.GONE);
        retry.setLayoutParams(new FrameLayout.LayoutParams(ViewFactory.dp(this, 48),
            ViewFactory.dp(this, 48), Gravity.CENTER));
        media.addView(retry);
        int epoch = thumbnailEpoch;
        final boolean[] failure = {false};
        // Each preview counts toward thumbnailsInFlight under the current epoch, so a pending
        // scroll to the bottom waits for it.
        thumbnailsInFlight++;
        DownloadCallback callback =
            new DownloadCallback(this, retry, epoch, failure);
        retry.setOnClickListener(new ThumbnailRetryClickListener(this, retry, failure, photo, a,
            callback));
        photo.setOnClickListener(new MessageActionClickListener(this, a, 0));
        attachments.bindThumbnail(photo, currentGroupId, a, callback);
        LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mediaParams.setMargins(0, ViewFactory.dp(this, 8), 0, ViewFactory.dp(this, 5));
        row.addView(media, mediaParams);
      }
      TextView file = ViewFactory.createTextView(this,
          "Скачать: " + name + formatFileSize(a.optLong("size", 0)), 14,
          getColor(ColorResources.blue));
      file.setMaxLines(2);
      file.setEllipsize(TextUtils.TruncateAt.END);
      file.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
      file.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
      file.setPaintFlags(file.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
      file.setPadding(0, ViewFactory.dp(this, 6), 0, ViewFactory.dp(this, 2));
      file.setOnClickListener(new MessageActionClickListener(this, a, 1));
      row.addView(file, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    if (msg.optLong("edited_at_ms") > 0)
      row.addView(ViewFactory.createTextView(this, "изменено", 11, getColor(ColorResources.muted)), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    if (own) {
      String state;
      // Pending placeholders show the attempt number as attempts plus one, so attempts 2 shows
      // attempt 3; sent messages show delivered, read or read by all from read_state.
      if (msg.optBoolean("local_pending"))
        state = msg.optInt("attempts", 0) > 0
            ? "ожидает отправки · попытка " + (msg.optInt("attempts", 0) + 1)
            : "ожидает отправки";
      else {
        String read = msg.optString("read_state", "");
        state = "read_by_all".equals(read) ? "✓✓ прочитано всеми"
            : "read".equals(read) ? "✓✓ прочитано" : "✓ доставлено";
      }
      TextView status = ViewFactory.createTextView(this, state, 11, getColor(ColorResources.muted));
      status.setGravity(Gravity.END);
      row.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    JSONArray reactions = msg.optJSONArray("reactions");
    if (reactions != null && reactions.length() > 0) {
      // Counts reactions per emoji in first-seen order, so [👍, 🔥, 👍] shows 👍 2 then 🔥 1; entries
      // without an emoji count as 👍.
      LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
      for (int i = 0; i < reactions.length(); i++) {
        JSONObject r = reactions.optJSONObject(i);
        if (r == null) continue;
        String emoji = r.optString("emoji", "👍");
        counts.put(emoji, counts.containsKey(emoji) ? counts.get(emoji) + 1 : 1);
      }
      LinearLayout tags = new LinearLayout(this);
      tags.setOrientation(LinearLayout.HORIZONTAL);
      tags.setPadding(0, ViewFactory.dp(this, 5), 0, 0);
      for (Map.Entry<String, Integer> entry : counts.entrySet()) {
        TextView tag = ViewFactory.createTextView(this, entry.getKey() + " " + entry.getValue(), 13,
            getColor(ColorResources.muted));
        tag.setBackground(ViewFactory.roundedBackground(
            getColor(ColorResources.background), 14, this));
        tag.setPadding(ViewFactory.dp(this, 8), ViewFactory.dp(this, 3), ViewFactory.dp(this, 8), ViewFactory.dp(this, 3));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.setMargins(0, 0, ViewFactory.dp(this, 6), 0);
        tags.addView(tag, tp);
        tag.setOnClickListener(new ChatEntryClickListener(this, msg, entry));
      }
      row.addView(tags, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    row.setTag(msg.optString("id"));
    row.setOnLongClickListener(new MessageLongClickListener(this, msg));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // The opposite side keeps a 36dp margin, so a bubble never spans the full width.
    lp.gravity = own ? Gravity.END : Gravity.START;
    lp.setMargins(own ? ViewFactory.dp(this, 36) : ViewFactory.dp(this, 4), 0,
      own ? ViewFactory.dp(this, 4) : ViewFactory.dp(this, 36), ViewFactory.dp(this, 8));
    row.setLayoutParams(lp);
    return row;
  }

  /**
   * Logs a participant's arrival in the debug log once. handleCallEvent passes the event type as
   * the first argument and the call id as the second, so the key is event|user|call and the logged
   * line is the name with the event type. Entries not in joined status, the current user, and
   * calls this device is not in are skipped.
   */
  public final void recordCallArrival(String callId, String groupName, JSONObject user,
      boolean currentCall) {
    if (user == null || !"joined".equals(user.optString("status"))) return;
    String uid = user.optString("user_id", "");
    // Each arrival is logged only once.
    String eventKey = groupName + "|" + uid + "|" + callId;
    if (!callArrivalLog.add(eventKey)) return;
    String name = user.optString("name", user.optString("display_name", ""));
    if (!shouldShowCallArrival(uid, name, callId, currentUserId, currentCall))
      return;
    store.logDebug("call", callMessage(name, callId));
  }

  // True when the list names the user: as a plain id (invited_user_ids) or as an entry whose
  // user_id it is (call participants). A missing list names nobody.
  static boolean containsUser(String userId, JSONArray list) {
    // An empty user id matches nothing; entries that are not objects are compared as plain
    // strings.
    if (list == null || userId.isEmpty()) return false;
    for (int i = 0; i < list.length(); i++) {
      JSONObject entry = list.optJSONObject(i);
      if (userId.equals(entry != null ? entry.optString("user_id") : list.optString(i))) return true;
    }
    return false;
  }

  // Another user's arrival is logged only while this device takes part in that call.
  static boolean shouldShowCallArrival(String userId, String name, String event, String selfId,
      boolean currentCall) {
    return currentCall && !userId.isEmpty() && !userId.equals(selfId);
  }

  /**
   * An empty name shows as a question mark.
   */
  static String callMessage(String name, String event) {
    return (name.isEmpty() ? "?" : name) + " · " + event;
  }

  /**
   * Opens the call screen from a join response. The call id, livekit_url and livekit_token must
   * all be present, otherwise the UI task with mode 11 is posted and nothing is stored. The call
   * is recorded as active and joined before the screen starts on the UI thread.
   */
  public final void startCallFromResponse(JSONObject body) {
    JSONObject call = CallPayloadParser.getCallObject(body);
    String callId = call == null ? "" : call.optString("id", "");
    String url = CallPayloadParser.optCallString(body, "livekit_url");
    String token = CallPayloadParser.optCallString(body, "livekit_token");
    if (callId.isEmpty() || url.isEmpty() || token.isEmpty()) {
      runOnUiThread(new MainActivityTask(this, 11));
      return;
    }
    store.setActiveCall(currentGroupId, callId);
    currentActiveCallId = callId;
    CallService.saveCallJoined(this, currentGroupId, callId);
    Intent i = new Intent(this, CallActivity.class);
    i.putExtra("group_id", currentGroupId);
    i.putExtra("call_id", callId);
    i.putExtra("livekit_url", url);
    i.putExtra("livekit_token", token);
    i.putExtra("group_name", currentGroupName);
    runOnUiThread(new FailureNotice(this, 16, i));
  }

    /**
     * Opens a chat and rebuilds the screen. It resets search, reply and edit state, reads the
     * active call id, read position and unread count from the stored group, and decides whether to
     * start at the bottom or at the first unread message. Then it builds the header, hidden search
     * bars, an invisible message list, composer and context bar, renders cached messages, starts a
     * sync, the socket and the poll, and finally moves waiting shared files and text into the
     * composer.
     */
    public final void openChat(String groupId, String groupName) {
        chatSearchOpen = false;
        chatSearchQuery = "";
        chatSearchIndex = 0;

        currentGroupId = groupId;
        currentGroupName = groupName;
        String activeCallId = "";
        JSONArray groups = store.getGroups();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group != null && group.optString("id").equals(groupId)) {
                activeCallId = group.optString("active_call_id", "");
                break;
            }
        }
        currentActiveCallId = activeCallId;
        // saveUiScreen runs after the group id and name are set, so the saved chat is this one.
        saveUiScreen("chat");
        clearReplyContext();
        // Files picked before the chat existed survive; otherwise opening a chat clears the
        // selection.
        if (!deferredPendingFiles) pendingFiles.clear();
        uploadCancelled = false;
        chatInitialRender = true;
        long focusSeq = 0;
        JSONArray groupsSnapshot = store.getGroups();
        for (int i = 0; i < groupsSnapshot.length(); i++) {
            JSONObject group = groupsSnapshot.optJSONObject(i);
            if (group != null && groupId.equals(group.optString("id"))) {
                focusSeq = group.optLong("read_seq", 0);
                break;
            }
        }
        focusReadSeq = focusSeq;
        int focusCount = 0;
        JSONArray groupsForUnread = store.getGroups();
        for (int i = 0; i < groupsForUnread.length(); i++) {
            JSONObject group = groupsForUnread.optJSONObject(i);
            if (group != null && groupId.equals(group.optString("id"))) {
                focusCount = Math.max(0, group.optInt("unread_count", 0));
                break;
            }
        }
        focusUnreadCount = focusCount;
        // A positive unread count turns on unread focus and turns off sticking to the bottom.
        focusUnreadPending = focusCount > 0;
        historySyncDone = false;
        scrollAnchorId = "";
        handler.removeCallbacks(groupsRefresher);
        stickToBottom = !focusUnreadPending;
        lastMessageFingerprint = "";
        lastRenderedMessageCount = -1;
        activeCallBanner = null;
        createRootLayout();
        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton back = createIconButton(R.drawable.ic_ec_back, "Назад");
        titleBar.addView(back, new LinearLayout.LayoutParams(ViewFactory.dp(this, 48), ViewFactory.dp(this, 48)));
        TextView titleText = ViewFactory.createTextView(this, groupName, 20, getColor(R.color.ink));
        titleText.setTypeface(null, android.graphics.Typeface.BOLD);
        titleText.setPadding(ViewFactory.dp(this, 14), 0, 0, 0);
        titleText.setOnClickListener(new MainClickListener(this, 1));
        titleBar.addView(titleText, new LinearLayout.LayoutParams(0, ViewFactory.dp(this, 48), 1));
        ImageButton searchButton = createIconButton(R.drawable.ic_ec_search, "Поиск в чате");
        titleBar.addView(searchButton, new LinearLayout.LayoutParams(ViewFactory.dp(this, 44), ViewFactory.dp(this, 44)));
        ImageButton call = createIconButton(R.drawable.ic_ec_call, "Начать аудиозвонок");
        titleBar.addView(call, new LinearLayout.LayoutParams(ViewFactory.dp(this, 44), ViewFactory.dp(this, 44)));
        chatTitleBar = titleBar;
        root.addView(titleBar, ViewFactory.fullWidthParams());

        LinearLayout searchBar = new LinearLayout(this);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setVisibility(View.GONE);
        ImageButton searchBack = createIconButton(R.drawable.ic_ec_back, "Назад");
        searchBack.setOnClickListener(new MainClickListener(this, 13));
        searchBar.addView(searchBack, new LinearLayout.LayoutParams(ViewFactory.dp(this, 44), ViewFactory.dp(this, 44)));
        chatSearchInput = createInputField("Поиск в чате", "", new MainActivityTask(this, 23));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        sp.setMargins(ViewFactory.dp(this, 8), 0, ViewFactory.dp(this, 8), 0);
        searchBar.addView(chatSearchInput, sp);
        ImageButton closeSearchButton = createIconButton(R.drawable.ic_search_close, "Закрыть поиск");
        closeSearchButton.setOnClickListener(new MainClickListener(this, 14));
        searchBar.addView(closeSearchButton, new LinearLayout.LayoutParams(ViewFactory.dp(this, 44), ViewFactory.dp(this, 44)));
        chatSearchBar = searchBar;

        LinearLayout chatTools = new LinearLayout(this);
        chatTools.setGravity(Gravity.CENTER_VERTICAL);
        chatTools.setVisibility(View.GONE);
        chatTools.setPadding(ViewFactory.dp(this, 8), ViewFactory.dp(this, 4), 0, ViewFactory.dp(this, 4));
        chatSearchStatus = ViewFactory.createTextView(this, "", 14, getColor(R.color.muted));
        chatTools.addView(chatSearchStatus, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton prev = createIconButton(R.drawable.ic_search_up, "Предыдущее совпадение");
        ImageButton next = createIconButton(R.drawable.ic_search_down, "Следующее совпадение");
        prev.setOnClickListener(new MainClickListener(this, 15));
        next.setOnClickListener(new MainClickListener(this, 16));
        chatTools.addView(prev, new LinearLayout.LayoutParams(ViewFactory.dp(this, 40), ViewFactory.dp(this, 40)));
        chatTools.addView(next, new LinearLayout.LayoutParams(ViewFactory.dp(this, 40), ViewFactory.dp(this, 40)));
        chatSearchTools = chatTools;
        root.addView(chatSearchBar, ViewFactory.fullWidthParams());
        root.addView(chatSearchTools, ViewFactory.fullWidthParams());

        // Both the group refresh and the worker with mode 9 use the group id set above.
        refreshCurrentGroup();
        if (!groupId.isEmpty()) {
            new Thread(new MainActivityStringTask(this, groupId, 9)).start();
        }

        back.setOnClickListener(new MainClickListener(this, 3));
        call.setOnClickListener(new MainClickListener(this, 4));
        searchButton.setOnClickListener(new MainClickListener(this, 5));

        messageScroll = new ScrollView(this);
        messageScroll.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // Invisible until the first render places it, so the list appears at its final position.
        messageScroll.setVisibility(View.INVISIBLE);
        messageList = new LinearLayout(this);
        messageList.setOrientation(LinearLayout.VERTICAL);
        messageList.setPadding(0, ViewFactory.dp(this, 8), 0, ViewFactory.dp(this, 28));
        messageScroll.addView(messageList);
        messageScroll.setOnScrollChangeListener(new StickToBottomScrollListener(this));
        root.addView(messageScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout composer = new LinearLayout(this);
        composer.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton filesButton = createIconButton(R.drawable.ic_ec_add, "Добавить файлы");
        composer.addView(filesButton, new LinearLayout.LayoutParams(ViewFactory.dp(this, 36), ViewFactory.dp(this, 36)));
        messageInput = ViewFactory.createEditText(this, "Сообщение", getColor(R.color.ink), getColor(R.color.muted));
        messageInput.setSingleLine(false);
        messageInput.setMaxLines(6);
        messageInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // No enter action on the keyboard: enter adds a line, and sending goes only through the
        // send button.
        messageInput.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        messageInput.setGravity(Gravity.TOP | Gravity.START);
        messageInput.setShowSoftInputOnFocus(true);
        messageInput.setOnClickListener(new MainClickListener(this, 6));
        messageInput.setOnFocusChangeListener(new ShowKeyboardOnFocusListener(this));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        mp.setMargins(ViewFactory.dp(this, 8), 0, 0, 0);
        composer.addView(messageInput, mp);
        messageInput.addTextChangedListener(new ComposerTextWatcher(this));
        sendButton = createIconButton(R.drawable.ic_ec_send, "Отправить");

        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(ViewFactory.dp(this, 36), ViewFactory.dp(this, 36));
        sendParams.setMargins(ViewFactory.dp(this, 8), 0, 0, 0);
        composer.addView(sendButton, sendParams);
        
        contextBar = new LinearLayout(this);
        contextBar.setOrientation(LinearLayout.VERTICAL);
        contextBar.setVisibility(View.GONE);
        contextBar.setPadding(ViewFactory.dp(this, 12), ViewFactory.dp(this, 8), ViewFactory.dp(this, 8), ViewFactory.dp(this, 8));
        contextBar.setBackground(ViewFactory.roundedBackground(getColor(R.color.surface), 10, this));
        LinearLayout contextTop = new LinearLayout(this);
        contextTop.setGravity(Gravity.CENTER_VERTICAL);
        contextTitle = ViewFactory.createTextView(this, "", 14, getColor(R.color.blue));
        contextTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        contextTop.addView(contextTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView contextClose = ViewFactory.createTextView(this, "×", 22, getColor(R.color.muted));
        contextClose.setPadding(ViewFactory.dp(this, 8), 0, ViewFactory.dp(this, 4), 0);
        contextClose.setOnClickListener(new MainClickListener(this, 7));
        contextTop.addView(contextClose);
        contextBody = ViewFactory.createTextView(this, "", 13, getColor(R.color.muted));
        contextBody.setMaxLines(5);
        contextBody.setEllipsize(android.text.TextUtils.TruncateAt.END);
        contextBar.addView(contextTop, ViewFactory.fullWidthParams());
        contextBar.addView(contextBody, ViewFactory.fullWidthParams());

        LinearLayout composerBox = new LinearLayout(this);
        composerBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams contextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contextParams.setMargins(0, 0, 0, ViewFactory.dp(this, 6));
        composerBox.addView(contextBar, contextParams);
        composerBox.addView(composer, ViewFactory.fullWidthParams());
        root.addView(composerBox, ViewFactory.fullWidthParams());

        attachmentStatus = ViewFactory.createTextView(this, "", 12, getColor(R.color.muted));
        root.addView(attachmentStatus, ViewFactory.fullWidthParams());
        pendingFilesView = new LinearLayout(this);
        pendingFilesView.setOrientation(LinearLayout.VERTICAL);
        root.addView(pendingFilesView, ViewFactory.fullWidthParams());

        filesButton.setContentDescription("Галерея; долгое нажатие — выбор файла");
        filesButton.setOnClickListener(new MainClickListener(this, 8));
        filesButton.setOnLongClickListener(new FilePickerLongClickListener(this));
        sendButton.setOnClickListener(new MainClickListener(this, 2));
        // Cached messages render first; the sync, socket and poll then bring in newer ones.
        renderMessages();
        refreshHistory(true, false);
        reconnectSocket();
        handler.postDelayed(refresher, MESSAGE_POLL_MS);

        // Files deferred before the composer existed are drawn now.
        if (deferredPendingFiles) {
            deferredPendingFiles = false;
            refreshPendingFiles();
        }
        // Shared URIs go through addPendingFile, so the 20-file limit, the size check and the
        // duplicate check apply; shared text replaces the composer text.
        if (!pendingShareUris.isEmpty() || !pendingShareText.isEmpty()) {
            if (!pendingShareUris.isEmpty()) {
                for (android.net.Uri shared : pendingShareUris) {
                    addPendingFile(shared);
                }
                refreshPendingFiles();
            }
            if (!pendingShareText.isEmpty()) messageInput.setText(pendingShareText);
            pendingShareUris.clear();
            pendingShareText = "";
            showMessage("Проверьте вложения и отправьте сообщение");
        }
    }

    /**
     * System document picker with multiple selection; results come back under REQUEST_PICK_MEDIA.
     */
    public final void openFilePicker() {
        try {
            Intent files = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            files.addCategory(Intent.CATEGORY_OPENABLE);
            files.setType("*/*");
            files.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(files, REQUEST_PICK_MEDIA);
        } catch (Exception error) {
            showMessage("Выбор файлов недоступен");
        }
    }

    /**
     * Start-up path when no saved screen was reopened: reloads identity from preferences, then
     * chooses a screen. A rejected session, or nothing known at all (no name, no session, no
     * cached groups), shows welcome; cached groups show at once, otherwise a connecting screen
     * with a spinner. In every other case the background load starts with the trimmed name and any
     * invite token.
     */
    public final void initSession() {
        currentGroupId = "";
        currentUserId = getPrefs().getString("user_id", "");
        currentDisplayName = getPrefs().getString("name", "");
        currentAvatarId = getPrefs().getString("avatar_id", "");
        if (!currentUserId.isEmpty() && !currentAvatarId.isEmpty()) {
            knownAvatars.put(currentUserId, currentAvatarId);
        }
        JSONArray cached = store.getGroups();
        String displayName = currentDisplayName.trim();
        if (getPrefs().getBoolean("session_rejected", false)) {
            showWelcome();
            if (errorView != null) {
                errorView.setText("Сессия завершена. Войдите снова.");
            }
            return;
        }
        if (displayName.isEmpty() && !api.hasSession() && cached.length() <= 0) {
            showWelcome();
            return;
        }
        if (cached.length() > 0) {
            renderGroups(cached);
        } else {
            saveUiScreen("connecting");
            createRootLayout();
            TextView brand = ViewFactory.createTextView(this, "BrateRiaRu", 18, getColor(R.color.blue));
            brand.setTypeface(null, android.graphics.Typeface.BOLD);
            root.addView(brand);
            addSpacer(28);
            root.addView(createTitleView("Ваши чаты"));
            root.addView(ViewFactory.createTextView(this, "Подключение…", 16, getColor(R.color.muted)));
            progress = new ProgressBar(this);
            root.addView(progress, ViewFactory.fullWidthParams());
            errorView = ViewFactory.createTextView(this, "", 14, getColor(R.color.error));
            errorView.setPadding(0, ViewFactory.dp(this, 12), 0, 0);
            root.addView(errorView, ViewFactory.fullWidthParams());
        }
        String inviteToken = pendingInvite;
        new Thread(new MainActivityStringPairTask(this, displayName, inviteToken, 3)).start();
    }

    // A load failed with nothing cached to show: the connecting screen without its progress, with
    // an error line that the caller fills in. Back leads to the group list.
    public final void showErrorScreen() {
        saveUiScreen("connecting");
        createRootLayout();
        TextView brand = ViewFactory.createTextView(this, "BrateRiaRu", 18, getColor(R.color.blue));
        brand.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(brand);
        addSpacer(28);
        root.addView(createTitleView("Ваши чаты"));
        errorView = ViewFactory.createTextView(this, "", 14, getColor(R.color.error));
        errorView.setPadding(0, ViewFactory.dp(this, 12), 0, 0);
        root.addView(errorView, ViewFactory.fullWidthParams());
    }

    /**
     * Posted, so the scroll runs after the views just added have been measured.
     */
    public final void scrollToBottom() {
        if (messageScroll == null) {
            return;
        }
        messageScroll.post(new MainActivityTask(this, 26));
    }

    /**
     * Updates the match status and scrolls to the selected row. Row positions follow filterGroups
     * order because renderGroups adds one row per shown group; with nothing found only the status
     * changes.
     */
    public final void updateGroupSearch() {
        JSONArray filtered = filterGroups(allGroups);
        if (groupSearchStatus != null) {
             groupSearchStatus.setText(filtered.length() == 0 ? "Ничего не найдено" : (groupSearchIndex + 1) + " из " + filtered.length());
        }
        if (groupListScroll == null || groupListScroll.getChildCount() == 0 || filtered.length() == 0) return;
        View content = groupListScroll.getChildAt(0);
        if (!(content instanceof ViewGroup)) return;
        ViewGroup list = (ViewGroup) content;
        if (groupSearchIndex < 0 || groupSearchIndex >= list.getChildCount()) return;
        View target = list.getChildAt(groupSearchIndex);
        if (groupListScroll != null) {
            groupListScroll.post(new ViewActionRunnable(this, target, 1));
        }
    }

    /**
     * Every call fetches the private "brateria" preferences file; the session fields above are
     * read from this file.
     */
    public final SharedPreferences getPrefs() {
        return getSharedPreferences("brateria", MODE_PRIVATE);
    }

    /**
     * Picks the list's second line in priority order: in the call on this device, joined according
     * to preferences, incoming call, a call others are in, unread count, last message text,
     * attachment count, and finally no messages. Example: no call, 0 unread and a last message
     * with empty text and two attachments give the attachments text with 2.
     */
    public final String getGroupStatus(JSONObject group) {
        String groupId = group.optString("id", "");
        String activeCallId = group.optString("active_call_id", "");
        if (!activeCallId.isEmpty() && CallManager.isSameCall(groupId, activeCallId)) {
            return "Вы в групповом звонке";
        }
        if (!activeCallId.isEmpty() && CallPrefs.wasJoinedBy(this, groupId, activeCallId)) {
            return "Вы в групповом звонке";
        }
        if (!activeCallId.isEmpty() && CallService.shouldShowIncomingCall(this, groupId, activeCallId)) {
            return "Входящий звонок";
        }
        if (!activeCallId.isEmpty()) {
            return "Идёт групповой звонок · можно присоединиться";
        }
        int unreadCount = group.optInt("unread_count", 0);
        if (unreadCount > 0) {
            return StringHelper.withPrefix(unreadCount, "Непрочитанных сообщений — ");
        }
        JSONObject last = group.optJSONObject("last_message");
        String preview = "";
        if (last == null) {
            preview = group.optString("last_message", "");
        } else {
            preview = last.optString("text", "").trim();
            if (preview.isEmpty()) {
                JSONArray attachments = last.optJSONArray("attachments");
                if (attachments != null && attachments.length() > 0) {
                    preview = (attachments.length() == 1 ? "Вложение" : "Вложения: " + attachments.length());
                }
            }
        }
        if (preview.isEmpty()) {
            preview = "Нет сообщений";
        }
        return preview;
    }

    /**
     * Collects a deep-link invite token and shared content from an intent. Shared text replaces
     * any earlier text, while shared streams are appended to pendingShareUris.
     */
    public final void readIntentData(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri != null && uri.getQueryParameter("token") != null) {
            pendingInvite = uri.getQueryParameter("token");
        }
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("android.intent.action.SEND".equals(action)) {
            CharSequence sharedText = intent.getCharSequenceExtra("android.intent.extra.TEXT");
            if (sharedText != null) {
                pendingShareText = sharedText.toString();
            }
            Uri sharedStream = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
            if (sharedStream != null) {
                pendingShareUris.add(sharedStream);
            }
        } else if ("android.intent.action.SEND_MULTIPLE".equals(action)) {
            ArrayList<Uri> sharedStreams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
            if (sharedStreams != null) {
                pendingShareUris.addAll(sharedStreams);
            }
        }
    }

    /**
     * Reads the whole stream into memory in 16 KB chunks and stops with file_too_large once more
     * than 26214400 bytes (25 x 1024 x 1024) have been read, so a file of exactly 25 MiB passes.
     * The stream is closed even on failure.
     */
    public final byte[] readUriBytes(Uri uri) throws IOException {
        InputStream input = getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IllegalStateException("file_unreadable");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        long total = 0L;
        try {
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                total += (long) read;
                // 25 MB limit
                if (total > 26214400L) {
                    throw new IllegalStateException("file_too_large");
                }
                output.write(buffer, 0, read);
            }
        } finally {
            input.close();
        }
        return output.toByteArray();
    }

    /**
     * Routes activity results; -1 is RESULT_OK. Save-as results always clear the pending save and
     * start the export only with a target, a group and an attachment; camera results use cameraUri
     * rather than the result intent; picked files go to the pending list, several at once through
     * clip data; a picked avatar starts the upload.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SAVE_ATTACHMENT) {
            if (resultCode == -1 && data != null && data.getData() != null) {
                Uri target = data.getData();
                String groupId = pendingSaveGroupId;
                JSONObject attachment = pendingSaveAttachment;
                pendingSaveGroupId = "";
                pendingSaveAttachment = null;
                if (!groupId.isEmpty() && attachment != null) {
                    new Thread(() -> saveAttachment(this, target, groupId, attachment)).start();
                }
            } else {
                pendingSaveGroupId = "";
                pendingSaveAttachment = null;
            }
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == -1) {
                Uri photoUri = cameraUri;
                if (photoUri != null) {
                    setLoading(true);
                    new Thread(new ParticipantsOrAvatarTask(this, 18, photoUri)).start();
                }
            }
            return;
        }
        if (resultCode == -1 && data != null) {
            if (requestCode == REQUEST_PICK_FILE || requestCode == REQUEST_PICK_MEDIA) {
                if (data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        addPendingFile(clipData.getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    addPendingFile(data.getData());
                }
                refreshPendingFiles();
            } else if (requestCode == REQUEST_PICK_AVATAR && data.getData() != null) {
                Uri picked = data.getData();
                setLoading(true);
                new Thread(new ParticipantsOrAvatarTask(this, 18, picked)).start();
            }
        }
    }

    /**
     * Sets up the client, store and cache, applies the theme before any layout, reads invite or
     * share data and installs the back handler. A restored instance reopens its chat or saved
     * screen and keeps its picked files; a fresh share launch goes straight to initSession so the
     * group picker can run; otherwise the screen saved in preferences is reopened, and initSession
     * runs when none applies.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new BrateRiaClient(this);
        BrateRiaClient.setSessionListener(new PushTokenRegistrar(this));
        store = ChatDatabase.getInstance(this);
        attachments = new MediaCache(this, api);
        applyUserTheme(getPrefs().getString(PREF_THEME, "system"));
        readIntentData(getIntent());
        Window window = getWindow();
        // The layout shrinks above the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            RingtoneHelper.WindowInsetsSetup.apply(window);
        }
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));
        if (savedInstanceState != null) {
            java.util.ArrayList<android.os.Parcelable> restoredFiles = savedInstanceState.getParcelableArrayList("pending_files");
            if (restoredFiles != null) {
                for (android.os.Parcelable parcel : restoredFiles) {
                    addPendingFile((Uri) parcel);
                }
            }
            deferredPendingFiles = !pendingFiles.isEmpty();
            String savedGroup = savedInstanceState.getString("current_group_id", "");
            String savedGroupName = savedInstanceState.getString("current_group_name", "");
            if (!savedGroup.isEmpty()) {
                openChat(savedGroup, savedGroupName);
                ensureUserName();
                return;
            } else if (openScreen(savedInstanceState.getString("ui_screen", ""))) {
                return;
            }
        } else {
            Intent launchIntent = getIntent();
            if (launchIntent != null) {
                String action = launchIntent.getAction();
                if ("android.intent.action.SEND".equals(action) || "android.intent.action.SEND_MULTIPLE".equals(action)) {
                    initSession();
                    return;
                }
            }
            if (openScreen(getPrefs().getString("ui_screen", ""))) {
                return;
            }
        }
        initSession();
    }

    /**
     * Handles a relaunch of the running activity. An open_group_id extra opens that chat directly;
     * share intents and invite links are read and restart initSession; anything else only replaces
     * the stored intent.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent == null) {
            return;
        }
        String openGroupId = intent.getStringExtra("open_group_id");
        if (openGroupId != null && !openGroupId.isEmpty()) {
            String openGroupName = intent.getStringExtra("open_group_name");
            openChat(openGroupId, openGroupName == null ? "" : openGroupName);
            return;
        }
        String action = intent.getAction();
        if ("android.intent.action.SEND".equals(action) || "android.intent.action.SEND_MULTIPLE".equals(action)
                || (intent.getData() != null && intent.getData().getQueryParameter("token") != null)) {
            readIntentData(intent);
            initSession();
        }
    }

    /**
     * 0 is PERMISSION_GRANTED: a granted camera request starts the capture and a refusal explains
     * the need. Other request codes, such as the notification one, are not acted on here.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST && grantResults != null && grantResults.length > 0
                && grantResults[0] == 0) {
            launchCamera();
        } else if (requestCode == CAMERA_PERMISSION_REQUEST) {
            showMessage("\u041a\u0430\u043c\u0435\u0440\u0430 \u043d\u0443\u0436\u043d\u0430, \u0447\u0442\u043e\u0431\u044b \u0441\u0434\u0435\u043b\u0430\u0442\u044c \u0444\u043e\u0442\u043e \u0430\u0432\u0430\u0442\u0430\u0440\u0430");
        }
    }

    /**
     * Saves the open chat, the screen and the picked file URIs; onCreate restores them.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_group_id", currentGroupId);
        outState.putString("current_group_name", currentGroupName);
        outState.putString("ui_screen", currentScreen);
        java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
        for (PendingFile file : pendingFiles) {
            uris.add(file.uri);
        }
        outState.putParcelableArrayList("pending_files", uris);
    }

    /**
     * On return to the foreground: marks the app as foreground, posts the task with mode 3, starts
     * one update check, resumes a download that waited for install permission, restarts the
     * message poll for an open chat or the group poll on the list, and restarts the presence
     * pulse. The pollers and the pulse are removed before being posted, so repeated resumes do not
     * queue copies.
     */
    @Override
    public final void onResume() {
        super.onResume();
        Workers.setForeground(true);
        handler.post(new MainActivityTask(this, 3));
        if (!updateCheckRunning && !updatePromptShown) {
            updateCheckRunning = true;
            new Thread(new MainActivityTask(this, 29)).start();
        }
        if (!pendingUpdateUrl.isEmpty() && !updateDownloadRunning
                && getPackageManager().canRequestPackageInstalls()) {
            String updateUrl = pendingUpdateUrl;
            String updateSha = pendingUpdateSha;
            pendingUpdateUrl = "";
            installUpdate(updateUrl, updateSha);
        }
        // Push is set up only with a session: without one the server refuses its requests, and the
        // refusal would end a session that never began. Sign-in sets it up itself.
        if (api.hasSession()) PushService.initializeAndFetchToken(this);
        if (!currentGroupId.isEmpty()) {
            handler.removeCallbacks(refresher);
            handler.post(refresher);
            refreshCurrentGroup();
        } else if ("groups".equals(currentScreen)) {
            handler.removeCallbacks(groupsRefresher);
            if ("groups".equals(currentScreen)) {
                handler.postDelayed(groupsRefresher, 5000L);
            }
        }
        handler.removeCallbacks(presencePulse);
        handler.post(presencePulse);
    }

    /**
     * Leaving the foreground: unsent outbox rows are handed to scheduled background work, and the
     * message poll, presence pulse and group poll stop.
     */
    @Override
    public final void onStop() {
        Workers.setForeground(false);
        if (store != null && store.getOutbox().length() > 0) {
            Workers.scheduleBackgroundWork(this);
        }
        super.onStop();
        handler.removeCallbacks(refresher);
        handler.removeCallbacks(presencePulse);
        handler.removeCallbacks(groupsRefresher);
    }

    /**
     * Closes the socket and removes the static session listener, so the client keeps no reference
     * to this activity.
     */
    @Override
    public final void onDestroy() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        BrateRiaClient.setSessionListener(null);
        super.onDestroy();
    }

    /**
     * Blocking /me refresh used during sign-in. Missing fields keep the current values, a returned
     * avatar id updates the cache and stored messages, and the result is written to preferences;
     * any failure is ignored.
     */
    public final void refreshCurrentUser() {
        try {
            JSONObject profile = new JSONObject(api.executeRequest("GET", "/api/v1/me", null, false, false));
            String id = profile.optString("id", currentUserId);
            String avatarId = profile.optString("avatar_id", "");
            String name = profile.optString("display_name", currentDisplayName);
            if (!id.isEmpty()) {
                currentUserId = id;
            }
            if (!name.isEmpty()) {
                currentDisplayName = name;
            }
            if (!avatarId.isEmpty()) {
                currentAvatarId = avatarId;
                cacheAvatar(id, avatarId);
                store.updateAuthorAvatar(id, avatarId);
            }
            getPrefs().edit()
                    .putString("user_id", currentUserId)
                    .putString("name", currentDisplayName)
                    .putString("avatar_id", currentAvatarId)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the join banner only when the open chat has an active call the user may join and this
     * device neither holds it, joined it nor is starting an outgoing call; otherwise it removes
     * the banner. The view is built once and moved to index 1 of the root, below the title bar, or
     * index 0 in an empty root.
     */
    public final void updateCallBanner() {
        boolean hasTarget = !currentGroupId.isEmpty() && !currentActiveCallId.isEmpty();
        boolean sameCall = CallManager.isSameCall(currentGroupId, currentActiveCallId);
        boolean joined = CallPrefs.wasJoinedBy(this, currentGroupId, currentActiveCallId);
        boolean outgoing = CallPrefs.isOutgoingCallActive(this, currentGroupId);
        boolean joinable = activeCallJoinable;
        if (!hasTarget || sameCall || joined || outgoing || !joinable || root == null) {
            removeCallBanner();
            return;
        }
        if (activeCallBanner == null) {
            activeCallBanner = new LinearLayout(this);
            activeCallBanner.setOrientation(LinearLayout.HORIZONTAL);
            activeCallBanner.setGravity(Gravity.CENTER_VERTICAL);
            activeCallBanner.setPadding(ViewFactory.dp(this, 12), ViewFactory.dp(this, 8), ViewFactory.dp(this, 12),
                    ViewFactory.dp(this, 8));
            activeCallBanner.setBackground(ViewFactory.roundedBackground(getColor(ColorResources.bubble_own), 12, this));

            TextView label = ViewFactory.createTextView(this, "\u0418\u0434\u0451\u0442 \u0433\u0440\u0443\u043f\u043f\u043e\u0432\u043e\u0439 \u0437\u0432\u043e\u043d\u043e\u043a",
                    14, getColor(ColorResources.ink));
            label.setTypeface(null, Typeface.BOLD);
            activeCallBanner.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            Button join = ViewFactory.createButton(this, "\u041f\u0440\u0438\u0441\u043e\u0435\u0434\u0438\u043d\u0438\u0442\u044c\u0441\u044f", Color.WHITE,
                    getColor(ColorResources.blue));
            join.setMinHeight(ViewFactory.dp(this, 38));
            join.setOnClickListener(new MainClickListener(this, 0));
            activeCallBanner.addView(join, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewFactory.dp(this, 38)));
        }

        ViewGroup parent = (ViewGroup) activeCallBanner.getParent();
        if (parent != null) {
            parent.removeView(activeCallBanner);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, ViewFactory.dp(this, 10));
        root.addView(activeCallBanner, Math.min(1, root.getChildCount()), params);
    }

    public final void removeCallBanner() {
        if (activeCallBanner != null) {
            ViewGroup parent = (ViewGroup) activeCallBanner.getParent();
            if (parent != null) {
                parent.removeView(activeCallBanner);
            }
            activeCallBanner = null;
        }
    }

    /**
     * Draws up to 10 members, or all after expandMembers, each with avatar, name and online state;
     * online comes from either the online flag or presence_status. Example: 15 members show 10
     * cards and a show-all button.
     */
    public final void renderMembers(JSONArray members) {
        if (memberList == null) {
            return;
        }
        memberList.removeAllViews();
        int visible = showAllMembers ? members.length() : Math.min(10, members.length());
        for (int i = 0; i < visible; i++) {
            JSONObject member = members.optJSONObject(i);
            if (member == null) {
                continue;
            }
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(0, ViewFactory.dp(this, 10), 0, ViewFactory.dp(this, 10));
            String memberName = member.optString("name", "\u0423\u0447\u0430\u0441\u0442\u043d\u0438\u043a");
            card.addView(createAvatarView(memberName, member.optString("user_id"),
                    member.optString("avatar_id"), currentUserId.equals(member.optString("user_id"))),
                    new LinearLayout.LayoutParams(ViewFactory.dp(this, 40), ViewFactory.dp(this, 40)));

            LinearLayout texts = new LinearLayout(this);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView nameView = ViewFactory.createTextView(this, memberName, 16, getColor(ColorResources.ink));
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            boolean online = member.optBoolean("online") || "online".equals(member.optString("presence_status"));
            String status = online ? "\u0432 \u0441\u0435\u0442\u0438" : "\u043d\u0435 \u0432 \u0441\u0435\u0442\u0438";
            if (member.optBoolean("in_call")) {
                status += " \u00b7 \u0432 \u0437\u0432\u043e\u043d\u043a\u0435";
            }
            TextView statusView = ViewFactory.createTextView(this, status, 13,
                    getColor(online ? ColorResources.ink : ColorResources.muted));
            statusView.setSingleLine(true);
            statusView.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(nameView, ViewFactory.fullWidthParams());
            texts.addView(statusView, ViewFactory.fullWidthParams());
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textParams.setMargins(ViewFactory.dp(this, 12), 0, 0, 0);
            card.addView(texts, textParams);
            memberList.addView(card, ViewFactory.fullWidthParams());
        }
        if (!showAllMembers && members.length() > 10) {
            Button all = ViewFactory.createButton(this, "\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u0432\u0441\u0435\u0445",
                    getColor(ColorResources.blue), getColor(ColorResources.surface));
            all.setOnClickListener(new ObjectClickListener(this, members, 1));
            memberList.addView(all, ViewFactory.fullWidthParams());
        }
    }

    /**
     * Records a user's avatar id in memory and preferences. put returns the old value, so an
     * unchanged id writes nothing: with u1 mapped to a1, caching a1 again is skipped while a2
     * writes avatar_user_u1. For the current user it also updates currentAvatarId and avatar_id.
     * Null or empty ids are ignored.
     */
    public final void cacheAvatar(String memberId, String avatarId) {
        if (memberId == null || memberId.isEmpty() || avatarId == null || avatarId.isEmpty()) {
            return;
        }
        if (avatarId.equals(knownAvatars.put(memberId, avatarId))) {
            return;
        }
        SharedPreferences.Editor edit = getPrefs().edit()
                .putString(PREF_AVATAR_USER_PREFIX + memberId, avatarId);
        if (memberId.equals(currentUserId)) {
            currentAvatarId = avatarId;
            edit.putString(PREF_AVATAR_ID, avatarId);
        }
        edit.apply();
    }

    /**
     * Rebuilds the chat list from the store and the outbox, then picks the scroll target: the
     * unread anchor or a saved anchor first, then the bottom, otherwise the previous offset. The
     * fingerprint covers what the bubbles show, so polls that change nothing skip the rebuild and
     * keep the scroll position.
     */
    public final void renderMessages() {
        if (messageList == null) return;
        JSONArray messages = store.getMessages(currentGroupId);
        JSONArray outbox = store.getOutbox();
        int previousRenderedCount = lastRenderedMessageCount;
        boolean wasInitialRender = chatInitialRender;
        // Scroll state is read before the views are removed, for the near-bottom check and the
        // later restore.
        int oldScrollY = messageScroll == null ? 0 : messageScroll.getScrollY();
        int oldViewportHeight = messageScroll == null ? 0 : messageScroll.getHeight();
        int oldContentHeight = messageScroll == null || messageScroll.getChildCount() == 0 ? 0 : messageScroll.getChildAt(0).getHeight();
        // Near the bottom means within 96dp of the end. Example: scrollY 1050 and viewport 900
        // against content 2000 reach 1950, which is at least 2000 minus 96dp on any density.
        boolean wasNearBottom = oldViewportHeight > 0 && oldScrollY + oldViewportHeight >= oldContentHeight - ViewFactory.dp(this, 96);
        // The open group, the search query and the own avatar id are part of the key, so changing
        // any of them re-renders.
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
            // Only this group's outbox rows count toward the fingerprint.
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
        if (messages.length() == 0 && outbox.length() == 0) {
            TextView empty = ViewFactory.createTextView(this, "Сообщений пока нет.", 15, getColor(ColorResources.muted));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, ViewFactory.dp(this, 48), 0, 0);
            messageList.addView(empty, ViewFactory.fullWidthParams());
            showMessageScroll();
            return;
        }
        for (int index = 0; index < messages.length(); index++) {
            JSONObject item = messages.optJSONObject(index);
            // Rows from other groups are skipped even if the store returns them.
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
        // The newest stored message, found from the end, gives the read position; outbox
        // placeholders never do.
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
                JSONObject fallback = messages.optJSONObject(
                        Math.max(0, messages.length() - focusUnreadCount));
                if (fallback != null) readAnchor = fallback.optString("id");
            }
        }
        // Without an unread anchor, a saved anchor from an earlier render is used.
        if (readAnchor.isEmpty()) readAnchor = scrollAnchorId;
        // Wait for history sync before giving up on the unread anchor.
        boolean unreadAnchorPending = focusUnreadPending && readAnchor.isEmpty()
                && !historySyncDone;
        // Scrolls down on the first render, while sticking, or when the user was near the bottom
        // and stored messages were added; never while an unread anchor is still expected.
        boolean shouldScrollToBottom = readAnchor.isEmpty() && !unreadAnchorPending
                && (wasInitialRender || stickToBottom
                || (wasNearBottom && messages.length() > previousRenderedCount));
        chatInitialRender = false;
        if (!readAnchor.isEmpty() && messageScroll != null) {
            stickToBottom = false;
            scrollAnchorId = readAnchor;
            final String anchor = readAnchor;
            messageScroll.post(() -> scrollToAnchor(0, anchor));
        } else if (shouldScrollToBottom) {
            if (thumbnailsInFlight > 0) {
                // Thumbnails are still changing the list height; pin once they finish.
                stickToBottom = false;
                pinAfterThumbnails = true;
                showMessageScroll();
            } else {
                stickToBottom = true;
                markGroupRead(currentGroupId, latestRead);
                scrollToBottom();
            }
        } else if (messageScroll != null) {
            // Restore the previous scroll position after re-rendering.
            messageScroll.post(() -> {
                int maxScroll = Math.max(0, messageScroll.getChildAt(0).getHeight()
                        - messageScroll.getHeight());
                messageScroll.scrollTo(0, Math.max(0, Math.min(oldScrollY, maxScroll)));
                showMessageScroll();
            });
        }
    }

    /**
     * Redraws the selected-file rows under the composer and the count line. Without a composer the
     * selection is kept and deferred, with a notice when no chat is open.
     */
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
            postUiText("");
            return;
        }
        postUiText("Выбрано файлов: " + pendingFiles.size() + (uploading ? ". Загрузка…" : "."));
        for (int index = 0; index < pendingFiles.size(); index++) {
            PendingFile file = pendingFiles.get(index);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = ViewFactory.createTextView(this, file.name + formatFileSize(file.size), 13, getColor(ColorResources.ink));
            // Long file names are shortened in the middle.
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            View remove = ViewFactory.createButton(this, "×", getColor(ColorResources.error), getColor(ColorResources.surface));
            remove.setContentDescription("Убрать файл " + file.name);
            // The index is captured per row. After a removal the whole list is rebuilt, so the
            // rows' indexes never go stale. Removing during an upload cancels it.
            remove.setOnClickListener(new RemovePendingFileListener(this, index));
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(remove, new LinearLayout.LayoutParams(ViewFactory.dp(this, 38), ViewFactory.dp(this, 38)));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, ViewFactory.dp(this, 4), 0, 0);
            pendingFilesView.addView(row, rowParams);
        }
    }

    /**
     * Avatar lookup order: the id embedded in the message (also cached), the current user's own
     * id, the in-memory map, then the avatar_user_ preference; "" when none is known.
     */
    public final String resolveAvatarId(JSONObject message) {
        String messageUserId = message.optString("user_id", "");
        // The avatar carried by the message itself takes precedence.
        String embedded = message.optString("author_avatar_id", "");
        if (!embedded.isEmpty()) { cacheAvatar(messageUserId, embedded); return embedded; }
        if (messageUserId.equals(currentUserId) && currentAvatarId != null && !currentAvatarId.isEmpty()) return currentAvatarId;
        String known = knownAvatars.get(messageUserId);
        if (known != null && !known.isEmpty()) return known;
        return getPrefs().getString("avatar_user_" + messageUserId, "");
    }

    /**
     * Reopens a saved screen. Returns false for empty, groups, welcome and connecting, which
     * initSession handles, and for chat or members without a saved group id. Identity is reloaded
     * from preferences first, and theme reopens settings.
     */
    public final boolean openScreen(String requestedScreen) {
        if (requestedScreen == null || requestedScreen.isEmpty() || "groups".equals(requestedScreen) || "welcome".equals(requestedScreen) || "connecting".equals(requestedScreen)) return false;
        // Load the profile state before opening any screen.
        currentUserId = getPrefs().getString("user_id", "");
        currentDisplayName = getPrefs().getString("name", "");
        currentAvatarId = getPrefs().getString("avatar_id", "");
        if (!currentUserId.isEmpty() && !currentAvatarId.isEmpty()) knownAvatars.put(currentUserId, currentAvatarId);
        if ("chat".equals(requestedScreen)) {
            String groupId = getPrefs().getString("ui_group_id", "");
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
            currentGroupId = getPrefs().getString("ui_group_id", "");
            currentGroupName = getPrefs().getString("ui_group_name", "");
            if (currentGroupId.isEmpty()) return false;
            showMembers();
            return true;
        }
        return false;
    }

    /**
     * Shows welcome at once when no name is saved and no session exists; otherwise it checks the
     * session again on a worker thread and switches to welcome if it is gone.
     */
    public final void ensureUserName() {
        String savedName = getPrefs().getString("name", "").trim();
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

    /**
     * Adds a file to the selection while the 20-file limit allows. The name and size come from the
     * provider when it offers them; a missing size is treated as 1, so such files pass here and
     * readUriBytes enforces the 25 MB limit at upload time. A larger reported size is refused with
     * a notice.
     */
    public final void addPendingFile(Uri uri) {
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
        if (size <= 0) {
            // The provider gave no size.
            size = 1;
        }
        if (size > 26214400) { showMessage("Файл больше 25 МБ: " + name); return; }
        // A URI already in the selection is ignored without a notice.
        for (PendingFile file : pendingFiles) if (file.uri.equals(uri)) return;
        pendingFiles.add(new PendingFile(uri, name, mime, size));
    }

    /**
     * Hands every outbox row to sendOutboxMessage; rows already being sent are skipped there
     * through outboxSending.
     */
    public final void resendQueuedMessages() {
        if (store == null) return;
        JSONArray queue = store.getOutbox();
        for (int index = 0; index < queue.length(); index++) {
            JSONObject item = queue.optJSONObject(index);
            if (item != null) sendOutboxMessage(item);
        }
    }
}
