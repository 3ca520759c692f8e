package ru.brateria;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends i.i_2 {
    private static final int REQUEST_CAPTURE_AVATAR = 704;

    private static final String SCREEN_WELCOME = "welcome";
    private static final String SCREEN_JOIN = "join";
    private static final String SCREEN_MEMBERS = "members";
    private static final String SCREEN_SETTINGS = "settings";
    private static final String SCREEN_PROFILE = "profile";
    private static final String SCREEN_NOTIFICATIONS = "notifications";

    public static final int DEFAULT_VALUE = 0;

    private Uri cameraUri;
    private ImageView profileAvatarView;
    private int groupSearchIndex;
    private int chatSearchIndex;
    private JSONArray allGroups = new JSONArray();
    private String chatSearchQuery = "";
    private TextView chatSearchStatus;
    private TextView groupSearchStatus;

    private BrateRiaClient api;
    private ChatDatabase store;
    private MediaCache attachments;
    private GroupSocketClient socket;
    private LinearLayout root;
    private EditText nameInput;
    private EditText inviteInput;
    private ProgressBar progress;
    private TextView errorView;
    private TextView connectionView;
    private TextView attachmentStatus;
    private LinearLayout pendingFilesView;
    private LinearLayout memberList;
    private boolean showAllMembers;
    private String currentUserId = "";
    private String currentDisplayName = "";
    private String currentGroupId = "";
    private String currentAvatarId = "";
    private boolean refreshInFlight;
    private boolean pendingHistory;
    private boolean pendingHistoryFull;
    private boolean updateDownloadRunning;
    private String pendingUpdateUrl = "";
    private String pendingUpdateSha = "";
    private String pendingInvite = "";

    public final void showJoinScreen() {
        saveUiScreen(SCREEN_JOIN);
        resetRootView();

        ImageButton back = createIconButton(R.drawable.ic_ec_back, "\u041d\u0430\u0437\u0430\u0434");
        root.addView(back, new LinearLayout.LayoutParams(ViewFactory.dp(this, 48), ViewFactory.dp(this, 48)));
        back.setOnClickListener(new ClickListener(this, 1));

        addSpacer(18);
        root.addView(createTitleView("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0433\u0440\u0443\u043f\u043f\u0443"));
        root.addView(ViewFactory.createText(this,
                "\u0412\u0441\u0442\u0430\u0432\u044c\u0442\u0435 \u043a\u043e\u0434 \u0438\u043b\u0438 \u043f\u043e\u043b\u043d\u0443\u044e \u0441\u0441\u044b\u043b\u043a\u0443-\u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u0435.",
                16, getColor(ColorResources.muted)));
        addSpacer(20);
        inviteInput = ViewFactory.createInput(this,
                "\u041a\u043e\u0434 \u0438\u043b\u0438 \u0441\u0441\u044b\u043b\u043a\u0430 \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u044f",
                getColor(ColorResources.ink), getColor(ColorResources.muted));
        // Prefills any invite code still pending, so it is not lost when this screen is rebuilt.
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
        errorView = ViewFactory.createText(this, "", 14, getColor(ColorResources.error));
        errorView.setPadding(0, ViewFactory.dp(this, 12), 0, 0);
        root.addView(errorView, ViewFactory.fullWidthParams());
        join.setOnClickListener(new ClickListener(this, 2));
    }

    public final void addSpacer(int height) {
        View spacer = new View(this);
        root.addView(spacer, new LinearLayout.LayoutParams(1, ViewFactory.dp(this, height)));
    }

    public final void showMembers() {
        // Without an open group there is nothing to list, and the current screen is left as it is.
        if (currentGroupId.isEmpty()) return;
        // Every visit starts with the shortened member list.
        showAllMembers = false;
        saveUiScreen(SCREEN_MEMBERS);
        resetRootView();

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton back = createIconButton(R.drawable.ic_ec_back, "\u041d\u0430\u0437\u0430\u0434");
        head.addView(back, new LinearLayout.LayoutParams(ViewFactory.dp(this, 48), ViewFactory.dp(this, 48)));
        back.setOnClickListener(new ClickListener(this, 0));
        TextView title = createTitleView("\u0423\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0438");
        title.setPadding(ViewFactory.dp(this, 8), 0, 0, 0);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(head, ViewFactory.fullWidthParams());

        ScrollView scroll = new ScrollView(this);
        memberList = new LinearLayout(this);
        memberList.setOrientation(LinearLayout.VERTICAL);
        memberList.setPadding(0, ViewFactory.dp(this, 8), 0, ViewFactory.dp(this, 20));
        scroll.addView(memberList, new ViewGroup.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        refreshMembers();
    }

    public final void refreshMembers() {
        // Captured before the thread starts, so switching groups meanwhile does not change which
        // group's members are loaded.
        String groupId = currentGroupId;
        new Thread(new GroupTask(this, groupId, 0)).start();
    }

    public final void openNotificationSettings() {
        saveUiScreen(SCREEN_NOTIFICATIONS);
        // The call is wrapped because some devices may have no activity for this settings action.
        // The screen is saved before the attempt in either case.
        try {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(i);
        } catch (Exception e) {
            showMessage("\u0421\u0438\u0441\u0442\u0435\u043c\u043d\u044b\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b");
        }
    }

    public final void hideKeyboard(View view) {
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Does nothing if either the input service or the view is missing.
        if (input != null && view != null) input.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public final void showProfile() {
        saveUiScreen(SCREEN_PROFILE);
        resetRootView();
        ImageButton back = createIconButton(R.drawable.ic_ec_back, "\u041d\u0430\u0437\u0430\u0434");
        root.addView(back, new LinearLayout.LayoutParams(ViewFactory.dp(this, 48), ViewFactory.dp(this, 48)));
        back.setOnClickListener(new ClickListener(this, 11));
        addSpacer(16);
        root.addView(createTitleView("\u041f\u0440\u043e\u0444\u0438\u043b\u044c"));
        profileAvatarView = new ImageView(this);
        profileAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        profileAvatarView.setClipToOutline(true);
        profileAvatarView.setOutlineProvider(new CircleOutlineProvider(this));
        // An empty display name is shown as "?" in the placeholder avatar.
        profileAvatarView.setImageDrawable(createAvatarView(currentDisplayName.isEmpty() ? "?" : currentDisplayName, null, null, false).getDrawable());
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(ViewFactory.dp(this, 96), ViewFactory.dp(this, 96));
        avatarParams.gravity = Gravity.CENTER_HORIZONTAL;
        avatarParams.setMargins(0, 0, 0, ViewFactory.dp(this, 16));
        root.addView(profileAvatarView, avatarParams);
        nameInput = ViewFactory.createInput(this,
                "\u041e\u0442\u043e\u0431\u0440\u0430\u0436\u0430\u0435\u043c\u043e\u0435 \u0438\u043c\u044f",
                getColor(ColorResources.ink), getColor(ColorResources.muted));
        root.addView(nameInput, ViewFactory.fullWidthParams());
        addSpacer(14);
        addButton("\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0430\u0432\u0430\u0442\u0430\u0440", new ClickListener(this, 12));
        addButton("\u0421\u0434\u0435\u043b\u0430\u0442\u044c \u0444\u043e\u0442\u043e", new ClickListener(this, 13));
        addButton("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0430\u0432\u0430\u0442\u0430\u0440", new ClickListener(this, 14));
        attachmentStatus = ViewFactory.createText(this, "", 12, getColor(ColorResources.muted));
        root.addView(attachmentStatus, ViewFactory.fullWidthParams());
        pendingFilesView = new LinearLayout(this);
        pendingFilesView.setOrientation(LinearLayout.VERTICAL);
        root.addView(pendingFilesView, ViewFactory.fullWidthParams());
        View save = ViewFactory.createButton(this, "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", -1, getColor(ColorResources.blue));
        root.addView(save, ViewFactory.fullWidthParams());
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        root.addView(progress, ViewFactory.fullWidthParams());
        errorView = ViewFactory.createText(this, "", 14, getColor(ColorResources.error));
        errorView.setPadding(0, ViewFactory.dp(this, 10), 0, 0);
        root.addView(errorView, ViewFactory.fullWidthParams());
        save.setOnClickListener(new ClickListener(this, 15));
        loadProfileAvatar();
        // Runs after the local avatar load, so the screen shows something before the background
        // task finishes.
        new Thread(new ProfileAvatarTask(this, 1)).start();
    }

    public final ImageButton createIconButton(int icon, String description) {
        ImageButton b = new ImageButton(this); b.setImageResource(icon); b.setScaleType(ImageView.ScaleType.FIT_CENTER); b.setBackgroundColor(0x00000000); b.setContentDescription(description); b.setPadding(ViewFactory.dp(this, 2), ViewFactory.dp(this, 2), ViewFactory.dp(this, 2), ViewFactory.dp(this, 2)); return b;
    }

    public final void showSettings() {
        saveUiScreen(SCREEN_SETTINGS);
        resetRootView();
        ImageButton back = createIconButton(R.drawable.ic_ec_back, "\u041d\u0430\u0437\u0430\u0434");
        back.setContentDescription("\u041d\u0430\u0437\u0430\u0434");
        root.addView(back, new LinearLayout.LayoutParams(ViewFactory.dp(this, 48), ViewFactory.dp(this, 48)));
        back.setOnClickListener(new ActionClickListener(this, 18));
        addSpacer(16);
        root.addView(createTitleView("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438"));
        addButton("\u041f\u0440\u043e\u0444\u0438\u043b\u044c", new ActionClickListener(this, 19));
        addButton("\u0422\u0435\u043c\u0430 \u043e\u0444\u043e\u0440\u043c\u043b\u0435\u043d\u0438\u044f", new ActionClickListener(this, 20));
        addButton("\u0424\u043e\u043d\u043e\u0432\u0430\u044f \u0440\u0430\u0431\u043e\u0442\u0430", new ActionClickListener(this, 21));
        addButton("\u0425\u0440\u0430\u043d\u0438\u043b\u0438\u0449\u0435 \u0438 \u043a\u044d\u0448", new ActionClickListener(this, 22));
        addButton("\u0414\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u043a\u0430", new ActionClickListener(this, 23));
        addButton("\u0412\u044b\u0439\u0442\u0438", new ActionClickListener(this, 24));
    }

    public final JSONObject joinCall(String groupId, String callId) throws JSONException {
        // groupId and callId go into the path exactly as given, with an empty JSON body.
        String response = api.executeRequest("POST", "/api/v1/groups/" + groupId + "/calls/" + callId + "/join", "{}", false, false);
        return new JSONObject(response);
    }

    public final void showWelcome() {
        saveUiScreen(SCREEN_WELCOME);
        resetRootView();
        TextView title = ViewFactory.createText(this, "BrateRiaRu", 18, getColor(ColorResources.blue));
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);
        connectionView = ViewFactory.createText(this,
                "\u0412\u0435\u0440\u0441\u0438\u044f 0.9.19 \u00b7 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0430\u2026",
                13, getColor(ColorResources.muted));
        connectionView.setPadding(0, ViewFactory.dp(this, 5), 0, 0);
        root.addView(connectionView, ViewFactory.fullWidthParams());
        addSpacer(22);
        root.addView(createTitleView("\u0412\u0430\u0448 \u043f\u0440\u043e\u0444\u0438\u043b\u044c"));
        root.addView(ViewFactory.createText(this,
                "\u0423\u043a\u0430\u0436\u0438\u0442\u0435 \u0438\u043c\u044f, \u043f\u043e\u0434 \u043a\u043e\u0442\u043e\u0440\u044b\u043c \u0432\u0430\u0441 \u0443\u0432\u0438\u0434\u044f\u0442 \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0438 \u0447\u0430\u0442\u043e\u0432.",
                16, getColor(ColorResources.muted)));
        addSpacer(24);
        nameInput = ViewFactory.createInput(this, "\u0412\u0430\u0448\u0435 \u0438\u043c\u044f", getColor(ColorResources.ink), getColor(ColorResources.muted));
        SharedPreferences prefs = getPrefs();
        // Prefills the last saved name, or nothing if none is stored.
        nameInput.setText(prefs.getString("name", ""));
        root.addView(nameInput, ViewFactory.fullWidthParams());
        addSpacer(12);
        inviteInput = ViewFactory.createInput(this,
                "\u041a\u043e\u0434 \u0438\u043b\u0438 \u0441\u0441\u044b\u043b\u043a\u0430 \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u044f",
                getColor(ColorResources.ink), getColor(ColorResources.muted));
        inviteInput.setText(pendingInvite);
        root.addView(inviteInput, ViewFactory.fullWidthParams());
        addSpacer(20);
        View save = ViewFactory.createButton(this, "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", -1, getColor(ColorResources.blue));
        root.addView(save, ViewFactory.fullWidthParams());
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        root.addView(progress, ViewFactory.fullWidthParams());
        errorView = ViewFactory.createText(this, "", 14, getColor(ColorResources.error));
        errorView.setPadding(0, ViewFactory.dp(this, 12), 0, 0);
        root.addView(errorView, ViewFactory.fullWidthParams());
        save.setOnClickListener(new ActionClickListener(this, 17));
        // Started after all views exist, so the background check can update connectionView.
        new Thread(new ClientTask(this, 24)).start();
    }

    public final void launchCamera() {
        try {
            // A timestamped file name gives each capture its own file in the cache directory. The
            // authority must match the FileProvider declared for the package, and the grant flags
            // let the camera app write to the URI. cameraUri is kept so the result for
            // REQUEST_CAPTURE_AVATAR can find the photo.
            File dir = new File(getCacheDir(), "camera"); if (!dir.exists()) dir.mkdirs(); File file = new File(dir, "avatar-" + System.currentTimeMillis() + ".jpg"); cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file); Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); i.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); startActivityForResult(i, REQUEST_CAPTURE_AVATAR);
        } catch (Exception e) { showMessage("\u041a\u0430\u043c\u0435\u0440\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430"); }
    }

    public final void startBackgroundService() {
        // The preference is saved before the start attempt, so it stays enabled even if starting
        // the service fails.
        getPrefs().edit().putBoolean("background_enabled", true).apply();
        // The notification permission prompt appears at most once per install: the flag is saved
        // before asking and is never cleared here. Any failure is ignored, so the service is still
        // started.
        try { if (Build.VERSION.SDK_INT>=33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED && !getPrefs().getBoolean("notification_permission_requested", false)) { getPrefs().edit().putBoolean("notification_permission_requested", true).apply(); requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 77); } } catch (Exception ignored) {}
        // On failure, the exception class name is appended to the message so the user can report
        // which error occurred.
        try { startForegroundService(new Intent(this, BackgroundService.class)); } catch (Exception e) { showMessage("\u0424\u043e\u043d\u043e\u0432\u0430\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430: " + e.getClass().getSimpleName()); }
    }

    // Drops the local copy of a group once the server reports the user is no longer a member.
    public final boolean handleGroupAccessError(String groupId, Exception error) {
        if (!(error instanceof HttpStatusException)) return false;
        HttpStatusException http = (HttpStatusException) error;
        String body = http.body == null ? "" : http.body.toLowerCase(Locale.ROOT);
        // Only a 403 whose body carries this code counts as lost membership. Any other HTTP error,
        // including other 403s, returns false so the caller handles it as usual. The body is
        // lower-cased first, so the match ignores case.
        boolean forbidden = http.status == 403 && body.contains("group_membership_required");
        if (!forbidden) return false;
        // A null or empty id skips the local deletes, but the UI task below is still posted and
        // true is still returned.
        if (groupId != null && !groupId.isEmpty()) {
            SQLiteDatabase db = store.getWritableDatabase();
            // The group row, its messages and its queued outbox entries are all removed, so
            // nothing of the group remains locally.
            db.delete("groups", "id=?", new String[]{groupId});
            db.delete("messages", "group_id=?", new String[]{groupId});
            db.delete("outbox", "group_id=?", new String[]{groupId});
        }
        // Posted to the UI thread because this can be reached from worker threads that hit the
        // error.
        runOnUiThread(new GroupTask(this, groupId, 2));
        return true;
    }

    public final void reconnectSocket() {
        // The old socket is closed before the new one is made, so at most one live connection
        // exists and events from a previously open group stop arriving.
        if (socket != null) {
            socket.close();
            socket = null;
        }
        // The socket is bound to currentGroupId as it is at this moment. Call this again after the
        // group changes.
        socket = new GroupSocketClient(api.getActiveServer(), currentGroupId, api, new Callback(this));
        socket.connect();
    }

    public final void restoreCachedGroups() {
        JSONArray cached = store.getGroups();
        // Cached groups are drawn at once, but only when there are any, so an empty cache does not
        // replace the screen with an empty list before the network result arrives.
        if (cached.length() > 0) renderGroups(cached);
        // The cached array is handed to the background task, which then refreshes the list.
        new Thread(new JsonActionRunnable(this, cached, 3)).start();
    }

    public final void refreshHistory(boolean immediate, boolean full) {
        if (currentGroupId.isEmpty()) return;
        // Only one history sync runs at a time. Calls made while one is running are merged into a
        // single pending request instead of starting more threads.
        if (refreshInFlight) {
            pendingHistory = true;
            // A full refresh, once asked for, stays pending even if later calls ask only for a
            // partial one.
            pendingHistoryFull = pendingHistoryFull || full;
            return;
        }
        refreshInFlight = true;
        // The group id is captured now, so the worker syncs the group that was open at call time
        // even if the user switches groups before it runs.
        String groupId = currentGroupId;
        new Thread(() -> syncMessages(this, full, groupId, immediate)).start();
    }

    public final void installUpdate(String url, String sha) {
        // A second request while a download is running is dropped, not queued.
        if (url == null || url.isEmpty() || updateDownloadRunning) return;
        // Without install permission, the url and hash are kept in pendingUpdateUrl and
        // pendingUpdateSha so the update can be resumed after the user grants it in system
        // settings. No download starts in this case.
        if (!getPackageManager().canRequestPackageInstalls()) {
            pendingUpdateUrl = url;
            // A null hash is stored as an empty string, the same way it is passed to the download
            // task below.
            pendingUpdateSha = sha == null ? "" : sha;
            try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); showMessage("\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0443 \u0438 \u0432\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c \u0432 BrateRiaRu"); }
            catch (Exception e) { showMessage("\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0443 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439 \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f"); }
            return;
        }
        // Set before the thread starts, so a fast second tap already sees the download as running.
        updateDownloadRunning = true;
        showMessage("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f\u2026");
        new Thread(new MediaDownloadTask(this, url, sha == null ? "" : sha, 1)).start();
    }

    // Moves the chat search cursor by step, wrapping around the matches.
    public final void moveChatSearch(int step) {
        ArrayList matches = findChatMatches(chatSearchQuery);
        if (matches.isEmpty()) {
            if (chatSearchStatus != null) chatSearchStatus.setText("\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e");
            return;
        }
        int next = chatSearchIndex + step;
        // Wraps in both directions: with 3 matches, index 0 and step -1 gives (3 + -1) % 3 = 2,
        // and index 2 with step 1 gives 0. Adding the size first only keeps the result
        // non-negative while step is at least minus the match count.
        chatSearchIndex = (matches.size() + next) % matches.size();
        showChatSearchMatch();
    }

    // Moves the group search cursor by step, wrapping around the matches.
    public final void moveGroupSearch(int step) {
        JSONArray matches = filterGroups(allGroups);
        if (matches.length() == 0) {
            if (groupSearchStatus != null) groupSearchStatus.setText("\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e");
            return;
        }
        int next = groupSearchIndex + step;
        // Same wrap-around as the chat search: with 4 groups, index 0 and step -1 lands on 3. A
        // step below minus the group count would give a negative index.
        groupSearchIndex = (matches.length() + next) % matches.length();
        showGroupSearchMatch();
    }

    public final void loadProfileAvatar() {
        // Does nothing unless the profile screen has created the avatar view.
        if (profileAvatarView == null) return;
        // A cached avatar is loaded only when both ids are known. Otherwise a background task is
        // started instead.
        if (!currentUserId.isEmpty() && !currentAvatarId.isEmpty()) {
            attachments.loadAvatar(profileAvatarView, currentUserId, currentAvatarId, true);
            return;
        }
        new Thread(new ClientTask(this, 1)).start();
    }

    public final void refreshCurrentGroup() {
        if (currentGroupId.isEmpty()) return;
        // The worker refreshes the group open at call time, not whatever currentGroupId holds
        // later.
        String groupId = currentGroupId;
        new Thread(new GroupTask(this, groupId, 7)).start();
    }
}
