package ru.brateria;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends i.i_2 {
    private final Handler handler = new Handler();

    private ChatDatabase store;
    private LinearLayout root;
    private String currentGroupId = "";
    private String currentGroupName = "";
    private String currentActiveCallId = "";
    private boolean activeCallJoinable = false;
    private LinearLayout activeCallBanner;
    private String currentScreen = "groups";
    private ScrollView groupListScroll;
    private String groupsFingerprint = "";
    // Автообновление списка групп каждые 5 сек; запускается только на экране групп.
    private final Runnable groupsRefresher = new GroupsRefreshTask(this);

    // Поиск по группам: только по локальному кэшу (названия групп + сообщения).
    private JSONArray allGroups = new JSONArray();
    private EditText groupSearchInput;
    private TextView groupSearchStatus;
    private boolean groupSearchOpen = false;
    private boolean groupSearchArmKeyboard = false;
    private String groupSearchQuery = "";

    // Данные, принятые через «Поделиться», ждут выбора группы.
    private final ArrayList<Uri> pendingShareUris = new ArrayList<Uri>();
    private String pendingShareText = "";

    public final void openAppSettings() {
        String packageName = getPackageName();
        try {
            // This first tries the per-app battery usage screen. The package is passed both as the
            // data URI and as extras, because different system builds read different keys.
            Intent intent = new Intent("android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL");
            intent.setData(Uri.parse("package:" + packageName));
            intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
            intent.putExtra("package", packageName);
            // Without this check, startActivity would throw when no activity handles the intent. A
            // null result falls through to the general app details screen.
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
            showToast("Системные настройки недоступны");
        }
    }


    public final void showCacheSettings() {
        saveUiScreen("cache");
        resetRootView();
        ImageButton back = createIconButton(R.drawable.ic_ec_back, "Назад");
        root.addView(back, new LinearLayout.LayoutParams(ViewHelper.dp(this, 48), ViewHelper.dp(this, 48)));
        back.setOnClickListener(new MainClickListener(this, 28));
        addSpacer(16);
        root.addView(createTitleView("Хранилище и кэш"));
        SharedPreferences prefs = getPrefs();
        int current = prefs.getInt("cache_retention_days", 7);
        // Stored days are mapped onto three slider steps. Up to 7 days gives 0 (a week), 8 to 30
        // days gives 1 (a month), and anything above 30 gives 2. For example, 14 days shows as
        // "month" at step 1.
        int currentStep = current <= 7 ? 0 : (current <= 30 ? 1 : 2);
        final TextView label = ViewHelper.createTextView(this, "Хранить медиа: " + (currentStep <= 0 ? "неделя" : (currentStep == 1 ? "месяц" : "3 месяца")), 16, getColor(R.color.ink));
        root.addView(label, ViewHelper.fullWidthParams());
        SeekBar slider = new SeekBar(this);
        // The slider has three positions, 0 to 2, matching the three labels above.
        slider.setMax(2);
        slider.setProgress(currentStep);
        slider.setPadding(0, ViewHelper.dp(this, 12), 0, ViewHelper.dp(this, 8));
        slider.setOnSeekBarChangeListener(new RetentionSeekListener(this, label));
        root.addView(slider, ViewHelper.fullWidthParams());
        TextView hint = ViewHelper.createTextView(this, "Неделя, месяц или 3 месяца", 13, getColor(R.color.muted));
        hint.setPadding(0, 0, 0, ViewHelper.dp(this, 8));
        root.addView(hint, ViewHelper.fullWidthParams());
        addButton("Очистить кэш сейчас", new MainClickListener(this, 29));
    }

    /**
     * This returns the source array itself when the query is blank, so the caller gets the same
     * object and not a copy. Matching is done against the group name, the status line, and then
     * the cached messages: their text, author and attachment names. The whole local message
     * history of each unmatched group is loaded, so cost grows with cached messages times groups.
     */
    public final JSONArray filterGroups(JSONArray src) {
        if (groupSearchQuery.trim().isEmpty()) {
            return src;
        }
        JSONArray out = new JSONArray();
        // The query is trimmed and lower-cased here, but the preview in renderGroups uses the
        // untrimmed query. A query with surrounding spaces can therefore match a group yet show no
        // preview hit.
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
                    // This breaks the message loop once an attachment matched; the inner break
                    // only leaves the attachment loop.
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

    public final void showDebugScreen() {
        saveUiScreen("debug");
        resetRootView();
        ImageButton back = createIconButton(R.drawable.ic_ec_back, "Назад");
        root.addView(back, new LinearLayout.LayoutParams(ViewHelper.dp(this, 48), ViewHelper.dp(this, 48)));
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
            // A missing timestamp becomes 0, which shows as the start of the epoch. A new
            // formatter is made for each row because SimpleDateFormat is not thread-safe and is
            // cheap here.
            TextView row = ViewHelper.createTextView(this, new SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault()).format(new Date(ts)) + " · " + item.optString("level") + " · " + item.optString("message"), 12, getColor(R.color.muted));
            row.setPadding(0, ViewHelper.dp(this, 4), 0, ViewHelper.dp(this, 4));
            logs.addView(row, ViewHelper.fullWidthParams());
        }
        // Zero height with weight 1 lets the log list take the remaining space, leaving the two
        // buttons below it visible.
        root.addView(box, new LinearLayout.LayoutParams(-1, 0, 1f));
        addButton("Экспортировать отчёт", new MainClickListener(this, 26));
        addButton("Очистить логи", new MainClickListener(this, 27));
    }

    public final void endCall(String groupId) {
        if (groupId == null || groupId.isEmpty()) return;
        // The call id stored for the group takes priority. The in-memory id is the fallback, but
        // it may belong to a different group if this is not the open chat.
        String storedCallId = CallStateManager.getCallIdForGroup(groupId);
        String callId = storedCallId.isEmpty() ? currentActiveCallId : storedCallId;
        // Local call state is cleared before broadcasting, so receivers of CALL_ENDED already see
        // the call as inactive.
        store.setActiveCall(groupId, "");
        CallService.clearCallState(this, groupId);
        if (callId != null && !callId.isEmpty()) {
            Intent endIntent = new Intent("ru.brateria.CALL_ENDED");
            // Setting the package restricts the broadcast to this app's own receivers.
            endIntent.setPackage(getPackageName());
            endIntent.putExtra("group_id", groupId);
            endIntent.putExtra("call_id", callId);
            sendBroadcast(endIntent);
        }
        // The in-memory call fields and the banner describe only the open chat, so ending a call
        // in another group leaves them untouched.
        if (!groupId.equals(currentGroupId)) {
            return;
        }
        currentActiveCallId = "";
        activeCallJoinable = false;
        removeCallBanner();
    }

    public final void renderGroups(JSONArray groups) {
        saveUiScreen("groups");
        allGroups = groups != null ? groups : new JSONArray();
        JSONArray shown = filterGroups(allGroups);
        // Entering the group list drops any chat context. The banner reference is nulled because
        // resetRootView discards the old views.
        currentGroupId = "";
        currentGroupName = "";
        currentActiveCallId = "";
        activeCallBanner = null;
        resetRootView();
        if (groupSearchOpen) {
            // Когда поиск открыт, верхняя строка превращается в строку ввода с кнопкой закрытия,
            // а под ней появляется полоса статуса с переходом к предыдущему/следующему совпадению.
            LinearLayout searchBar = new LinearLayout(this);
            searchBar.setGravity(Gravity.CENTER_VERTICAL);
            ImageButton closeSearch = createIconButton(R.drawable.ic_ec_back, "Назад");
            closeSearch.setOnClickListener(new ActionListener(this, 9));
            searchBar.addView(closeSearch, new LinearLayout.LayoutParams(ViewHelper.dp(this, 44), ViewHelper.dp(this, 44)));
            groupSearchInput = createInputField("Поиск по чатам и сообщениям", groupSearchQuery, new SearchQueryListener(this, 0));
            LinearLayout.LayoutParams siParams = new LinearLayout.LayoutParams(0, -2, 1f);
            siParams.setMargins(ViewHelper.dp(this, 8), 0, ViewHelper.dp(this, 8), 0);
            searchBar.addView(groupSearchInput, siParams);
            ImageButton clearSearch = createIconButton(R.drawable.ic_search_close, "Закрыть поиск");
            clearSearch.setOnClickListener(new ActionListener(this, 10));
            searchBar.addView(clearSearch, new LinearLayout.LayoutParams(ViewHelper.dp(this, 44), ViewHelper.dp(this, 44)));
            // The flag is cleared before posting so the keyboard request fires once per search
            // opening, not on every re-render while search stays open.
            if (groupSearchArmKeyboard) {
                groupSearchArmKeyboard = false;
                final EditText armed = groupSearchInput;
                // Posting defers the focus or keyboard request until the input is attached to the
                // window; calling it immediately on a view that is not yet laid out would have no
                // effect.
                armed.post(new O.g(this, 19, armed));
            }
            root.addView(searchBar, ViewHelper.fullWidthParams());
            LinearLayout searchNavBar = new LinearLayout(this);
            searchNavBar.setGravity(Gravity.CENTER_VERTICAL);
            searchNavBar.setPadding(ViewHelper.dp(this, 8), ViewHelper.dp(this, 4), 0, ViewHelper.dp(this, 4));
            groupSearchStatus = ViewHelper.createTextView(this, "", 14, getColor(R.color.muted));
            searchNavBar.addView(groupSearchStatus, new LinearLayout.LayoutParams(0, -2, 1f));
            final ImageButton prevBtn = createIconButton(R.drawable.ic_search_up, "Предыдущее совпадение");
            final ImageButton nextBtn = createIconButton(R.drawable.ic_search_down, "Следующее совпадение");
            prevBtn.setOnClickListener(new ActionListener(this, 7));
            nextBtn.setOnClickListener(new ActionListener(this, 8));
            searchNavBar.addView(prevBtn, new LinearLayout.LayoutParams(ViewHelper.dp(this, 40), ViewHelper.dp(this, 40)));
            searchNavBar.addView(nextBtn, new LinearLayout.LayoutParams(ViewHelper.dp(this, 40), ViewHelper.dp(this, 40)));
            root.addView(searchNavBar, ViewHelper.fullWidthParams());
        }
        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        // The normal top bar is still built while searching but is hidden with GONE, so its
        // listeners exist and the layout collapses without a gap.
        topBar.setVisibility(groupSearchOpen ? View.GONE : View.VISIBLE);
        TextView title = createTitleView("Ваши чаты");
        title.setOnClickListener(new MainClickListener(this, 9));
        topBar.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        ImageButton search = createIconButton(R.drawable.ic_ec_search, "Поиск по чатам и сообщениям");
        topBar.addView(search, new LinearLayout.LayoutParams(ViewHelper.dp(this, 44), ViewHelper.dp(this, 44)));
        search.setOnClickListener(new MainClickListener(this, 10));
        ImageButton settingsButton = createIconButton(R.drawable.ic_ec_settings, "Настройки");
        topBar.addView(settingsButton, new LinearLayout.LayoutParams(ViewHelper.dp(this, 44), ViewHelper.dp(this, 44)));
        root.addView(topBar, ViewHelper.fullWidthParams());
        settingsButton.setOnClickListener(new MainClickListener(this, 11));
        if (getPrefs().getBoolean("debug_mode", false)) {
            TextView debug = ViewHelper.createTextView(this, "Режим отладки активен", 12, getColor(R.color.error));
            debug.setPadding(0, ViewHelper.dp(this, 6), 0, 0);
            root.addView(debug, ViewHelper.fullWidthParams());
        }
        View addGroup = ViewHelper.createButton(this, "＋ Добавить группу", -1, getColor(R.color.blue));
        LinearLayout.LayoutParams addGroupParams = new LinearLayout.LayoutParams(-1, -2);
        addGroupParams.setMargins(0, ViewHelper.dp(this, 8), 0, ViewHelper.dp(this, 8));
        root.addView(addGroup, addGroupParams);
        addGroup.setOnClickListener(new MainClickListener(this, 12));
        ScrollView box = new ScrollView(this);
        groupListScroll = box;
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, ViewHelper.dp(this, 10), 0, ViewHelper.dp(this, 20));
        box.addView(list);
        root.addView(box, new LinearLayout.LayoutParams(-1, 0, 1f));
        // An empty result means "no groups" only when the query is empty; otherwise it means the
        // search found nothing.
        if (shown.length() == 0) {
            TextView empty = ViewHelper.createTextView(this, groupSearchQuery.isEmpty() ? "Вы пока не состоите ни в одной группе." : "Ничего не найдено.", 16, getColor(R.color.muted));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, ViewHelper.dp(this, 40), 0, 0);
            list.addView(empty, ViewHelper.fullWidthParams());
        } else {
            for (int i = 0; i < shown.length(); i++) {
                JSONObject group = shown.optJSONObject(i);
                if (group == null) {
                    continue;
                }
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(ViewHelper.dp(this, 14), ViewHelper.dp(this, 12), ViewHelper.dp(this, 14), ViewHelper.dp(this, 12));
                row.setBackground(ViewHelper.roundedBackground(getColor(R.color.surface), 7, this));
                row.addView(createAvatarView(group.optString("name", "?"), null, null, false), new LinearLayout.LayoutParams(ViewHelper.dp(this, 48), ViewHelper.dp(this, 48)));
                LinearLayout textBox = new LinearLayout(this);
                textBox.setOrientation(LinearLayout.VERTICAL);
                textBox.setPadding(ViewHelper.dp(this, 14), 0, 0, 0);
                TextView name = ViewHelper.createTextView(this, group.optString("name", ""), 17, getColor(R.color.ink));
                name.setTypeface(null, Typeface.BOLD);
                String previewText;
                // With no query the preview is the normal group status. During a search the
                // messages are scanned from newest to oldest, so the first hit is the latest
                // matching message. Only message text is checked here, even though a group may
                // have matched by author or attachment name, in which case the status is shown
                // instead.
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
                            // An empty author gives just the text, for example "hello" instead of
                            // ": hello".
                            hit = author.isEmpty() ? text : author + ": " + text;
                            break;
                        }
                    }
                    previewText = hit != null ? hit : getGroupStatus(group);
                }
                TextView status = ViewHelper.createTextView(this, previewText, 14, getColor(R.color.muted));
                status.setMaxLines(2);
                status.setEllipsize(TextUtils.TruncateAt.END);
                textBox.addView(name, ViewHelper.fullWidthParams());
                textBox.addView(status, ViewHelper.fullWidthParams());
                int unreadCount = group.optInt("unread_count", 0);
                row.addView(textBox, new LinearLayout.LayoutParams(0, -2, 1f));
                // A badge appears only for a positive count; a missing or zero unread_count shows
                // none.
                if (unreadCount > 0) {
                    TextView badge = ViewHelper.createTextView(this, String.valueOf(unreadCount), 12, -1);
                    badge.setGravity(Gravity.CENTER);
                    badge.setTypeface(null, Typeface.BOLD);
                    badge.setBackground(ViewHelper.roundedBackground(getColor(R.color.blue), 18, this));
                    row.addView(badge, new LinearLayout.LayoutParams(ViewHelper.dp(this, 30), ViewHelper.dp(this, 30)));
                }
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.setMargins(0, 0, 0, ViewHelper.dp(this, 10));
                list.addView(row, rowParams);
                row.setOnClickListener(new MessageActionClickListener(this, group, 2));
            }
        }
        startBackgroundService();
        // The fingerprint is taken from the unfiltered list. This lets the periodic refresh
        // compare against the actual server data rather than what the current search shows.
        groupsFingerprint = buildGroupsSignature(allGroups);
        // Removing any pending refresh first keeps only one refresher queued, even when
        // renderGroups runs again before the 5000 ms delay expires. The refresh is rescheduled
        // only while the screen is still "groups".
        handler.removeCallbacks(groupsRefresher);
        if ("groups".equals(currentScreen)) {
            handler.postDelayed(groupsRefresher, 5000L);
        }
        // Search status and match navigation are recomputed only after the list is built, because
        // they refer to rows that have just been created.
        if (groupSearchOpen && !groupSearchQuery.isEmpty()) {
            updateGroupSearch();
        }
        // Content shared into the app waits until a group is chosen. With exactly one group the
        // chat opens directly, with several a picker is shown, and with none nothing happens, so
        // the pending data stays queued for the next render.
        if (!pendingShareUris.isEmpty() || !pendingShareText.isEmpty()) {
            // The decision uses the whole cached list, not the filtered one, so an active search
            // query never hides a share target.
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
                G0.x_2 picker = new G0.x_2(this);
                i.c_2 pickerParams = (i.c_2) picker.c;
                pickerParams.d = "Куда отправить";
                // Picker items are collected only from non-null entries, while the listener gets
                // the raw allGroups array. If allGroups ever held a null entry, a tapped index
                // would no longer line up with the same position in allGroups.
                CharSequence[] view = (CharSequence[]) names.toArray(new String[0]);
                DialogChoiceListener pickerListener = new DialogChoiceListener(this, allGroups, 1);
                pickerParams.l = view;
                pickerParams.n = pickerListener;
                ThemeChoiceListener pickerCancel = new ThemeChoiceListener(this, 1);
                pickerParams.i = "Отмена";
                pickerParams.j = pickerCancel;
                picker.a().show();
            }
        }
    }
}
