package ru.brateria;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import jobs.IndexedJob;
import tasks.IndexedTask;

/**
 * Hosts the chat UI on one activity. Pending picks, shares, invites and saves live in fields until
 * a session or result consumes them; handler runnables are re-posted on resume and cancelled on
 * stop.
 */
public class MainActivity extends i.i_2 {
    private static final int CAMERA_PERMISSION_REQUEST = 78;
    private static final String PREF_AVATAR_ID = "avatar_id";
    private static final String PREF_AVATAR_USER_PREFIX = "avatar_user_";
    private static final String PREF_THEME = "theme";
    private static final int REQUEST_CAMERA = 704;
    private static final int REQUEST_PICK_MEDIA = 705;
    private static final int REQUEST_PICK_AVATAR = 702;
    private static final int REQUEST_PICK_FILE = 701;
    private static final int REQUEST_SAVE_ATTACHMENT = 703;
    private ChatDatabase store;
    private BrateRiaClient api;
    private GroupSocketClient socket;
    private String currentGroupId = "";
    private String currentGroupName = "";
    private String currentActiveCallId = "";
    private boolean activeCallJoinable;
    private String currentUserId = "";
    private String currentDisplayName = "";
    private String currentScreen = "groups";
    private String currentAvatarId = "";
    private String pendingUpdateUrl = "";
    private String pendingUpdateSha = "";
    private boolean updateCheckRunning;
    private boolean updateDownloadRunning;
    private boolean updatePromptShown;
    private boolean showAllMembers;
    private final Map<String, String> knownAvatars = new ConcurrentHashMap();
    private LinearLayout root;
    private LinearLayout memberList;
    private LinearLayout activeCallBanner;
    private String pendingInvite = "";
    private String pendingSaveGroupId = "";
    private JSONObject pendingSaveAttachment;
    private final Handler handler = new Handler();
    private final Runnable presencePulse = new PeriodicRetryTask(this);
    private final Runnable groupsRefresher = new GroupsRefreshTask(this);
    private final java.util.ArrayList<PendingFile> pendingFiles = new java.util.ArrayList();
    private Uri cameraUri;
    private final java.util.ArrayList<Uri> pendingShareUris = new java.util.ArrayList();
    private String pendingShareText = "";
    private MediaCache attachments;
    private boolean deferredPendingFiles;
    private final Runnable refresher = new MessagePollTask(this);

    /**
     * Collects an invite token from the data URI and shared text or streams from SEND and
     * SEND_MULTIPLE. Values are only stored here; initSession or the pending-file UI consumes
     * them. Repeated calls append to pendingShareUris and never clear it.
     */
    public final void readIntentData(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        // A URI without a token query parameter leaves any earlier pendingInvite untouched.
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
            // A SEND intent may carry text, a stream, both or neither; each is taken
            // independently.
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
     * Reads the whole URI into memory. Throws file_unreadable when the resolver returns no stream
     * and file_too_large once the running total passes the limit, so no caller ever receives more
     * than 26214400 bytes.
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

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The attachment-save target arrives asynchronously, so group and attachment were parked
        // in fields. Both are cleared on every outcome so a later result cannot reuse a stale
        // pair.
        if (requestCode == REQUEST_SAVE_ATTACHMENT) {
            // -1 is RESULT_OK.
            if (resultCode == -1 && data != null && data.getData() != null) {
                Uri target = data.getData();
                // Copies are taken before clearing so the background job still gets the values.
                String groupId = pendingSaveGroupId;
                JSONObject attachment = pendingSaveAttachment;
                pendingSaveGroupId = "";
                pendingSaveAttachment = null;
                if (!groupId.isEmpty() && attachment != null) {
                    new Thread(new IndexedJob(this, target, groupId, attachment, 1)).start();
                }
            } else {
                pendingSaveGroupId = "";
                pendingSaveAttachment = null;
            }
            return;
        }
        // The camera writes to cameraUri rather than returning data, so data is not checked here;
        // a null cameraUri means nothing was prepared and the result is dropped.
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == -1) {
                Uri photoUri = cameraUri;
                if (photoUri != null) {
                    setBusy(true);
                    // Camera and gallery avatar picks go through the same job, kind 18, with busy
                    // shown until it finishes.
                    new Thread(new IndexedTask(this, 18, photoUri)).start();
                }
            }
            return;
        }
        if (resultCode == -1 && data != null) {
            if (requestCode == REQUEST_PICK_FILE || requestCode == REQUEST_PICK_MEDIA) {
                // Multi-select returns ClipData; single-select returns only getData. ClipData wins
                // when both are present.
                if (data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        addPendingFile(clipData.getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    addPendingFile(data.getData());
                }
                // Re-renders even when nothing was added.
                renderPendingFiles();
            } else if (requestCode == REQUEST_PICK_AVATAR && data.getData() != null) {
                Uri picked = data.getData();
                setBusy(true);
                new Thread(new IndexedTask(this, 18, picked)).start();
            }
        }
    }

    /**
     * Startup order matters: the client, session listener, database and cache must exist before
     * the theme, intent parsing and any screen that uses them.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new BrateRiaClient(this);
        BrateRiaClient.setSessionListener(new PushTokenRegistrar(this));
        store = ChatDatabase.getInstance(this);
        attachments = new MediaCache(this, api);
        // Falls back to the system theme when none is saved.
        applyTheme(getPrefs().getString(PREF_THEME, "system"));
        readIntentData(getIntent());
        Window window = getWindow();
        // 16 is SOFT_INPUT_ADJUST_RESIZE, so the layout shrinks above the keyboard.
        window.setSoftInputMode(16);
        if (Build.VERSION.SDK_INT >= 30) {
            RingtoneHelper.WindowInsetsSetup.apply(window);
        }
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));
        // Restoration after recreation. Pending file URIs are re-added first, and
        // deferredPendingFiles records that they exist so they can be shown once the screen is
        // built.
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
            // A saved open chat takes priority over the saved screen; initSession is skipped on
            // that path.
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
                // A share launch always goes through initSession and ignores the remembered
                // screen, so the shared content is handled first.
                if ("android.intent.action.SEND".equals(action) || "android.intent.action.SEND_MULTIPLE".equals(action)) {
                    initSession();
                    return;
                }
            }
            // On a fresh start the last screen comes from preferences rather than the bundle.
            if (openScreen(getPrefs().getString("ui_screen", ""))) {
                return;
            }
        }
        initSession();
    }

    /**
     * setIntent keeps getIntent current for later reads. An explicit group to open wins over share
     * or invite handling.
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
            // A missing group name becomes empty rather than null.
            openChat(openGroupId, openGroupName == null ? "" : openGroupName);
            return;
        }
        String action = intent.getAction();
        // Only share and invite intents restart the session; any other new intent is ignored after
        // setIntent.
        if ("android.intent.action.SEND".equals(action) || "android.intent.action.SEND_MULTIPLE".equals(action)
                || (intent.getData() != null && intent.getData().getQueryParameter("token") != null)) {
            readIntentData(intent);
            initSession();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 0 is PERMISSION_GRANTED. An empty result, which happens when the request is cancelled,
        // counts as a denial and shows the message.
        if (requestCode == CAMERA_PERMISSION_REQUEST && grantResults != null && grantResults.length > 0
                && grantResults[0] == 0) {
            launchCamera();
        } else if (requestCode == CAMERA_PERMISSION_REQUEST) {
            showMessage("\u041a\u0430\u043c\u0435\u0440\u0430 \u043d\u0443\u0436\u043d\u0430, \u0447\u0442\u043e\u0431\u044b \u0441\u0434\u0435\u043b\u0430\u0442\u044c \u0444\u043e\u0442\u043e \u0430\u0432\u0430\u0442\u0430\u0440\u0430");
        }
    }

    /**
     * Keys written here must match those read in onCreate: current_group_id, current_group_name,
     * ui_screen and pending_files.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_group_id", currentGroupId);
        outState.putString("current_group_name", currentGroupName);
        outState.putString("ui_screen", currentScreen);
        // Only the URIs are saved; onCreate rebuilds each PendingFile through addPendingFile.
        java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
        for (PendingFile file : pendingFiles) {
            uris.add(file.uri);
        }
        outState.putParcelableArrayList("pending_files", uris);
    }

    /**
     * Each repeating runnable is removed before it is posted, so repeated resumes never stack
     * duplicate callbacks on the handler.
     */
    @Override
    public final void onResume() {
        super.onResume();
        Workers.d(true);
        handler.post(new MainActivityTask2(this, 3));
        // At most one update check runs at a time, and none runs once the prompt was shown.
        if (!updateCheckRunning && !updatePromptShown) {
            updateCheckRunning = true;
            new Thread(new MainActivityTask2(this, 29)).start();
        }
        // A deferred install resumes once install permission has been granted, for example after
        // returning from settings. The URL is cleared first so the next resume does not start it
        // again.
        if (!pendingUpdateUrl.isEmpty() && !updateDownloadRunning
                && getPackageManager().canRequestPackageInstalls()) {
            String updateUrl = pendingUpdateUrl;
            String updateSha = pendingUpdateSha;
            pendingUpdateUrl = "";
            installUpdate(updateUrl, updateSha);
        }
        PushService.initializeAndFetchToken(this);
        // An open chat polls messages right away; the group list refreshes only after 5000 ms.
        if (!currentGroupId.isEmpty()) {
            handler.removeCallbacks(refresher);
            handler.post(refresher);
            refreshGroupInfo();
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
     * Outbox work is handed to Workers only while the outbox is non-empty; onResume reverses the
     * flag passed here.
     */
    @Override
    public final void onStop() {
        Workers.d(false);
        if (store != null && store.getOutbox().length() > 0) {
            Workers.c(this);
        }
        super.onStop();
        handler.removeCallbacks(refresher);
        handler.removeCallbacks(presencePulse);
        handler.removeCallbacks(groupsRefresher);
    }

    @Override
    public final void onDestroy() {
        // The socket lives as long as the activity and is nulled so a later close is not repeated.
        if (socket != null) {
            socket.close();
            socket = null;
        }
        // Clears the static listener so it no longer refers to this destroyed activity.
        BrateRiaClient.setSessionListener(null);
        super.onDestroy();
    }

    /**
     * Blocking network call. Run it off the main thread. Any failure, including bad JSON, is
     * swallowed and keeps the previous values.
     */
    public final void refreshCurrentUser() {
        try {
            JSONObject profile = new JSONObject(api.executeRequest("GET", "/api/v1/me", null, false, false));
            // Missing fields fall back to the current values, and empty values never overwrite
            // known ones, so a partial response cannot blank the stored user.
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
            // Preferences are written on every successful response, even when nothing changed.
            getPrefs().edit()
                    .putString("user_id", currentUserId)
                    .putString("name", currentDisplayName)
                    .putString("avatar_id", currentAvatarId)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the join banner only for a joinable call in the open group that this device is not
     * already in, has not joined and is not calling out from; otherwise the banner is dropped.
     */
    public final void updateCallBanner() {
        boolean hasTarget = !currentGroupId.isEmpty() && !currentActiveCallId.isEmpty();
        boolean sameCall = CallManager.isSameCall(currentGroupId, currentActiveCallId);
        String startAction = CallService.ACTION_START;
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
            activeCallBanner.addView(label, new LinearLayout.LayoutParams(0, -2, 1));

            Button join = ViewFactory.createButton(this, "\u041f\u0440\u0438\u0441\u043e\u0435\u0434\u0438\u043d\u0438\u0442\u044c\u0441\u044f", -1,
                    getColor(ColorResources.blue));
            join.setMinHeight(ViewFactory.dp(this, 38));
            join.setOnClickListener(new MainClickListener(this, 0));
            activeCallBanner.addView(join, new LinearLayout.LayoutParams(-2, ViewFactory.dp(this, 38)));
        }

        // Detaching first avoids the exception from adding a view that already has a parent.
        ViewGroup parent = (ViewGroup) activeCallBanner.getParent();
        if (parent != null) {
            parent.removeView(activeCallBanner);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, ViewFactory.dp(this, 10));
        // The banner goes at index 1, just after the first child, or at 0 when root is empty.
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
     * Shows at most 10 members unless showAllMembers is set, with a button to expand beyond 10.
     * Null entries are skipped but still count toward the 10 and the total.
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
            // A member counts as online if either the online flag or the presence_status field
            // says so.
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
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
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
     * Ignores empty ids. ConcurrentHashMap.put returns the previous value, so an unchanged avatar
     * skips the preferences write; the first sighting or a change writes it, and for the current
     * user also updates the own-avatar key.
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

}
