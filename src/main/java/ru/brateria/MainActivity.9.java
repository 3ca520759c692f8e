package ru.brateria;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import base.HostContext;
import util.StringHelper;

/**
 * Chat screen host: builds the group list and chat views in code and keeps per-chat state (unread
 * focus, search, pending files, shared content) in fields that openChat resets.
 */
public class MainActivity extends HostContext {
    private static final int MESSAGE_POLL_MS = 4000;
    private final Handler handler = new Handler();
    private BrateRiaClient api;
    private ChatDatabase store;
    private LinearLayout root;
    private LinearLayout activeCallBanner;
    private String currentGroupId = "";
    private String currentGroupName = "";
    private String currentActiveCallId = "";
    private String currentUserId = "";
    private String currentDisplayName = "";
    private String currentAvatarId = "";
    private ScrollView messageScroll;
    private LinearLayout messageList;
    private boolean stickToBottom = true;
    private EditText messageInput;
    private ImageButton sendButton;
    private LinearLayout contextBar;
    private TextView contextTitle;
    private TextView contextBody;
    private TextView attachmentStatus;
    private LinearLayout pendingFilesView;
    private String lastMessageFingerprint = "";
    private final Map<String, String> knownAvatars = new ConcurrentHashMap<>();
    private String pendingInvite = "";
    private String scrollAnchorId = "";
    private long focusReadSeq;
    private int focusUnreadCount;
    private boolean focusUnreadPending;
    private boolean historySyncDone;
    private final Runnable groupsRefresher = new GroupsRefreshTask(this);
    private JSONArray allGroups = new JSONArray();
    private TextView groupSearchStatus;
    private ScrollView groupListScroll;
    private int groupSearchIndex;
    private LinearLayout chatTitleBar;
    private LinearLayout chatSearchBar;
    private LinearLayout chatSearchTools;
    private EditText chatSearchInput;
    private TextView chatSearchStatus;
    private String chatSearchQuery = "";
    private int chatSearchIndex;
    private boolean chatSearchOpen;
    private TextView errorView;
    private ProgressBar progress;

    private int lastRenderedMessageCount = -1;
    private boolean chatInitialRender = true;
    
    private final ArrayList<PendingFile> pendingFiles = new ArrayList<>();
    private boolean deferredPendingFiles;
    private boolean uploadCancelled;

    private final ArrayList<android.net.Uri> pendingShareUris = new ArrayList<>();
    private String pendingShareText = "";

    private final Runnable refresher = new MessagePollTask(this);

    public final void openChat(String groupId, String groupName) {
        chatSearchOpen = false;
        chatSearchQuery = "";
        chatSearchIndex = 0;

        currentGroupId = groupId;
        currentGroupName = groupName;
        String activeCallId = "";
        // Three separate passes over store.getGroups() read active_call_id, read_seq and
        // unread_count for the same group id; the first match wins in each pass, and a missing
        // group leaves "" / 0 / 0.
        JSONArray groups = store.getGroups();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group != null && group.optString("id").equals(groupId)) {
                activeCallId = group.optString("active_call_id", "");
                break;
            }
        }
        currentActiveCallId = activeCallId;
        saveUiScreen("chat");
        clearReplyContext();
        // Files queued before the chat opened (deferredPendingFiles) survive this reset; otherwise
        // attachments from a previous chat are dropped.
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
        // The unread count is clamped at 0 above, so a negative value from the store never marks
        // the chat as having pending unread messages.
        focusUnreadPending = focusCount > 0;
        historySyncDone = false;
        scrollAnchorId = "";
        // The group-list refresher is stopped while a chat is open; only the message poller is
        // scheduled at the end of this method.
        handler.removeCallbacks(groupsRefresher);
        // When the chat opens with unread messages, auto-scroll to the bottom is turned off so the
        // view can stop at the first unread one; with zero unread it sticks to the bottom.
        stickToBottom = !focusUnreadPending;
        // Clearing the fingerprint and setting the rendered count to -1 makes the first render
        // after opening treat every message as new instead of matching the previous chat's list.
        lastMessageFingerprint = "";
        lastRenderedMessageCount = -1;
        activeCallBanner = null;
        resetRootView();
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
        chatSearchInput = createInputField("Поиск в чате", "", new MainActivityTask2(this, 23));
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

        refreshGroupInfo();
        // An empty group id skips the background task for this group, but the screen is still
        // built and history is still requested below.
        if (!groupId.isEmpty()) {
            new Thread(new MainActivityStringTask(this, groupId, 9)).start();
        }

        back.setOnClickListener(new MainClickListener(this, 3));
        call.setOnClickListener(new MainClickListener(this, 4));
        searchButton.setOnClickListener(new MainClickListener(this, 5));

        messageScroll = new ScrollView(this);
        messageScroll.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // The message list starts invisible; it stays hidden until something else makes it
        // visible, presumably after the first render has positioned the scroll.
        messageScroll.setVisibility(View.INVISIBLE);
        messageList = new LinearLayout(this);
        messageList.setOrientation(LinearLayout.VERTICAL);
        messageList.setPadding(0, ViewFactory.dp(this, 8), 0, ViewFactory.dp(this, 28));
        messageScroll.addView(messageList);
        messageScroll.setOnScrollChangeListener(new MessageScrollListener(this));
        root.addView(messageScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout composer = new LinearLayout(this);
        composer.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton filesButton = createIconButton(R.drawable.ic_ec_add, "Добавить файлы");
        composer.addView(filesButton, new LinearLayout.LayoutParams(ViewFactory.dp(this, 36), ViewFactory.dp(this, 36)));
        messageInput = ViewFactory.createEditText(this, "Сообщение", getColor(R.color.ink), getColor(R.color.muted));
        messageInput.setSingleLine(false);
        messageInput.setMaxLines(6);
        messageInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        messageInput.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        messageInput.setGravity(Gravity.TOP | Gravity.START);
        messageInput.setShowSoftInputOnFocus(true);
        messageInput.setOnClickListener(new MainClickListener(this, 6));
        messageInput.setOnFocusChangeListener(new MessageInputFocusListener(this));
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
        filesButton.setOnLongClickListener(new FilesLongClickListener(this));
        sendButton.setOnClickListener(new MainClickListener(this, 2));
        // Order matters: render the cached messages first, then request history, then open the
        // socket, and only then schedule the 4000 ms poll, so every step works on views that
        // already exist.
        renderMessages();
        refreshHistory(true, false);
        reconnectSocket();
        handler.postDelayed(refresher, MESSAGE_POLL_MS);

        // The flag is cleared before refreshing so the files kept above are shown once and the
        // next openChat clears them normally.
        if (deferredPendingFiles) {
            deferredPendingFiles = false;
            refreshPendingFiles();
        }
        // Shared URIs and text are added to the composer only once, then cleared, so reopening a
        // chat does not add the same share again; nothing is sent automatically.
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

    public final void openFilePicker() {
        try {
            Intent files = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            files.addCategory(Intent.CATEGORY_OPENABLE);
            files.setType("*/*");
            files.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(files, 705);
        } catch (Exception error) {
            showMessage("Выбор файлов недоступен");
        }
    }

    /**
     * Loads the identity from preferences and decides the first screen: a rejected session or no
     * name, session or cached groups leads to the welcome screen; cached groups are shown at once;
     * otherwise a connecting screen is shown while the background task runs.
     */
    public final void initSession() {
        currentGroupId = "";
        currentUserId = getPrefs().getString("user_id", "");
        currentDisplayName = getPrefs().getString("name", "");
        currentAvatarId = getPrefs().getString("avatar_id", "");
        // The user's own avatar is registered only when both ids are present, so an empty key or
        // value never goes into the map.
        if (!currentUserId.isEmpty() && !currentAvatarId.isEmpty()) {
            knownAvatars.put(currentUserId, currentAvatarId);
        }
        JSONArray cached = store.getGroups();
        String displayName = currentDisplayName.trim();
        // A rejected session wins over cached groups: the user sees the welcome screen with the
        // error even if groups are stored locally.
        if (getPrefs().getBoolean("session_rejected", false)) {
            showWelcome();
            // errorView may still be null here, for example on a fresh start before any connecting
            // screen was built.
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
            resetRootView();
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
        // The invite token is copied before the thread starts, so the background task gets the
        // value as it was at this point.
        String inviteToken = pendingInvite;
        new Thread(new MediaDownloadTask(this, displayName, inviteToken, 3)).start();
    }

    /**
     * Scrolling is posted to the ScrollView so it runs after layout, when the child height
     * includes newly added messages.
     */
    public final void scrollToBottom() {
        if (messageScroll == null) {
            return;
        }
        messageScroll.post(new MainActivityTask2(this, 26));
    }

    /**
     * Shows "N of M" for the highlighted group match and scrolls it into view. Example:
     * groupSearchIndex 2 with 5 matches shows "3 из 5".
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
        // The index is checked against the list's view children rather than the filtered count,
        // since the two may differ; an index out of range only updates the status text.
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
     * Priority for the group subtitle: an active call this device is in or joined, then an
     * incoming call, then any other active call, then the unread count, then a preview of the last
     * message.
     */
    public final String getGroupStatus(JSONObject group) {
        String groupId = group.optString("id", "");
        String activeCallId = group.optString("active_call_id", "");
        // Both call checks return the same text: one reflects the live call, the other the stored
        // fact that this device joined that call id.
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
        // Unread messages hide the preview; a count of 0 or less falls through to the last
        // message.
        if (unreadCount > 0) {
            return StringHelper.concat(unreadCount, "Непрочитанных сообщений — ");
        }
        JSONObject last = group.optJSONObject("last_message");
        String preview = "";
        // last_message can be an object or a plain string; when it is not an object it is read as
        // text.
        if (last == null) {
            preview = group.optString("last_message", "");
        } else {
            preview = last.optString("text", "").trim();
            // A message with only whitespace text is described by its attachments instead.
            // Example: 3 attachments gives "Вложения: 3", a single one gives "Вложение".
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

}
