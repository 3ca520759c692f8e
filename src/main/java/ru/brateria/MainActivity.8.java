package ru.brateria;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import base.HostContext;
import tasks.FailureNotice;

/** Main activity: groups, chat and calls. */
public class MainActivity extends HostContext {
  private ChatDatabase store;
  private MediaCache attachments;
  private BrateRiaClient api;
  private String currentGroupId = "";
  private String currentGroupName = "";
  private String currentActiveCallId = "";
  private String currentUserId = "";
  private String currentDisplayName = "";
  private String currentScreen = "groups";
  private final Set<String> callArrivalLog = new HashSet<>();
  private String chatSearchQuery = "";
  private int thumbnailEpoch;
  private int thumbnailsInFlight;

  public final void markGroupRead(String groupId, long seq) {
    // Group ids that are null or empty and negative sequence numbers are ignored, so nothing is
    // written or sent for them.
    if (groupId == null || groupId.isEmpty() || seq < 0) return;
    long known = 0;
    JSONArray groups = store.getGroups();
    for (int i = 0; i < groups.length(); i++) {
      JSONObject o = groups.optJSONObject(i);
      if (o != null && o.optString("id").equals(groupId))
        known = o.optLong("read_seq", 0);
    }
    // The read marker only moves forward. A group missing from the store counts as 0, so any seq
    // of 0 or less is dropped and a larger one is written. For example, a stored 40 with seq 35
    // does nothing, while seq 41 updates the row.
    if (known >= seq) return;
    ContentValues values = new ContentValues();
    values.put("read_seq", Long.valueOf(seq));
    // The local row is updated before the request goes out, so the unread state changes at once
    // even if the server call later fails.
    store.getWritableDatabase().update("groups", values, "id=?", new String[]{groupId});
    // Runs off the UI thread because the request is blocking. Any failure is swallowed, and the
    // local marker is not rolled back.
    new Thread(() -> {
      try { JSONObject body=new JSONObject(); body.put("group_seq", seq);
        api.request("POST","/api/v1/groups/"+groupId+"/read", body.toString()); }
      catch (Exception ignore) { }
    }).start();
  }

  public final TextView createTitleView(String text) {
    TextView t = ViewFactory.createTextView(this, text, 28, getColor(ColorResources.ink));
    t.setTypeface(null, Typeface.BOLD);
    t.setPadding(0, 0, 0, ViewFactory.dp(this, 8));
    return t;
  }

  public final void saveUiScreen(String screen) {
    currentScreen = screen;
    SharedPreferences.Editor editor = getPrefs()
        .edit()
        .putString("ui_screen", currentScreen);
    // The group id and name are only saved for screens that belong to a group. Other screens keep
    // whatever group values were stored earlier.
    if ("chat".equals(currentScreen) || "members".equals(currentScreen))
      editor.putString("ui_group_id", currentGroupId)
          .putString("ui_group_name", currentGroupName);
    editor.apply();
  }

  public final void showMessage(String text) { runOnUiThread(new MainActivityStringTask(this, text, 8)); }

  public final MaxWidthLinearLayout createMessageView(JSONObject msg) {
    boolean own = currentUserId.equals(msg.optString("user_id"));
    // Bubbles are capped at 64% of the screen width. On a 1080 px wide display that is 691 px.
    int maxW = (int) (getResources().getDisplayMetrics().widthPixels * 0.64f);
    MaxWidthLinearLayout row = new MaxWidthLinearLayout(this, this, maxW);
    row.setOrientation(LinearLayout.VERTICAL);
    row.setPadding(ViewFactory.dp(this, 14), ViewFactory.dp(this, 9), ViewFactory.dp(this, 14), ViewFactory.dp(this, 10));
    row.setBackground(ViewFactory.roundedBackground(
        getColor(own ? ColorResources.bubble_own : ColorResources.surface),
        7,
        this));

    // The user's own messages show the local display name, not the name sent by the server.
    String author = own ? (currentDisplayName + " (Вы)") : msg.optString("author_name", "Участник");
    long ts = msg.optLong("created_at_ms");
    // A missing or non-positive timestamp leaves the time blank, and the separator still appears.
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
      String preview = MessageJson.preview(reply.optString("text", ""));
      TextView quote = ViewFactory.createTextView(this,
          "↩ " + reply.optString("author_name", "Участник") + ": " + preview, 12,
          getColor(ColorResources.muted));
      quote.setMaxLines(5);
      quote.setEllipsize(TextUtils.TruncateAt.END);
      quote.setPadding(0, ViewFactory.dp(this, 4), 0, ViewFactory.dp(this, 2));
      // The quote's id is used first. The message's reply_to_id is only the fallback.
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
        // Matches are found in a lowercased copy, and their positions are applied to the formatted
        // text. This relies on lowercasing keeping every character index the same.
        String plain = sp.toString().toLowerCase(Locale.getDefault());
        String needle = chatSearchQuery.trim().toLowerCase(Locale.getDefault());
        int index = plain.indexOf(needle);
        while (index >= 0) {
          sp.setSpan(new BackgroundColorSpan(Color.argb(180, 255, 214, 10)), index, index + needle.length(), 0);
          sp.setSpan(new ForegroundColorSpan(Color.BLACK), index, index + needle.length(), 0);
          // The search resumes after the end of each match, so matches never overlap. For example,
          // "aa" in "aaaa" highlights two ranges, not three.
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
      // Only image and video types get an inline preview. Every attachment, visual or not, still
      // gets the download link below.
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
        int[] bounds = attachments.getDimensions(a.optString("id", ""));
        // When the cache knows the media's size, the preview is scaled to fit the width less 120
        // dp and 260 dp of height. Otherwise a fixed 220×150 dp placeholder box is used.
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
        // The epoch is captured when the view is built, so the callback can tell results for older
        // views from results for the current ones.
        int epoch = thumbnailEpoch;
        // This is a one-element array so the retry listener and the download callback share the
        // same mutable failure flag.
        final boolean[] failure = {false};
        // Incremented once for each thumbnail bound here. It is paired with the callback created
        // just below.
        thumbnailsInFlight++;
        DownloadCallback callback =
            new DownloadCallback(this, retry, epoch, failure);
        retry.setOnClickListener(new ToggleClickListener(this, retry, failure, photo, a,
            callback));
        photo.setOnClickListener(new MessageActionClickListener(this, a, 0));
        attachments.bindThumbnail(photo, currentGroupId, a, callback);
        LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mediaParams.setMargins(0, ViewFactory.dp(this, 8), 0, ViewFactory.dp(this, 5));
        row.addView(media, mediaParams);
      }
      // The file name is sanitized before it is shown. The size text comes right after the name.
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
      if (msg.optBoolean("local_pending"))
        state = msg.optInt("attempts", 0) > 0
            ? "ожидает отправки · попытка " + (msg.optInt("attempts", 0) + 1)
            : "ожидает отправки";
      else {
        String read = msg.optString("read_state", "");
        // Any read_state other than the two known values, including an empty one, is shown as
        // delivered.
        state = "read_by_all".equals(read) ? "✓✓ прочитано всеми"
            : "read".equals(read) ? "✓✓ прочитано" : "✓ доставлено";
      }
      TextView status = ViewFactory.createTextView(this, state, 11, getColor(ColorResources.muted));
      status.setGravity(Gravity.END);
      row.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    JSONArray reactions = msg.optJSONArray("reactions");
    if (reactions != null && reactions.length() > 0) {
      // A LinkedHashMap keeps the emojis in the order they first appear. Duplicates are counted,
      // so three 👍 entries become one "👍 3" tag.
      LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
      for (int i = 0; i < reactions.length(); i++) {
        JSONObject r = reactions.optJSONObject(i);
        if (r == null) continue;
        // A reaction with no emoji field is counted as 👍.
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
    // The message id is stored as the view tag, so the row can be found by id later.
    row.setTag(msg.optString("id"));
    row.setOnLongClickListener(new MessageLongClickListener(this, msg));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.gravity = own ? Gravity.END : Gravity.START;
    lp.setMargins(own ? ViewFactory.dp(this, 36) : ViewFactory.dp(this, 4), 0,
      own ? ViewFactory.dp(this, 4) : ViewFactory.dp(this, 36), ViewFactory.dp(this, 8));
    row.setLayoutParams(lp);
    return row;
  }

  public final void recordCallArrival(String callId, String groupName, JSONObject user,
      boolean currentCall) {
    // Only users with the status "joined" count as an arrival. Any other status is ignored.
    if (user == null || !"joined".equals(user.optString("status"))) return;
    String uid = user.optString("user_id", "");
    // Each arrival is logged only once.
    String eventKey = groupName + "|" + uid + "|" + callId;
    // The key is recorded before the visibility check. An arrival that is filtered out once is
    // never checked again in this activity.
    if (!callArrivalLog.add(eventKey)) return;
    String name = user.optString("name", user.optString("display_name", ""));
    if (!CallEventHelper.shouldShowCallArrival(uid, name, callId, currentUserId, currentCall))
      return;
    store.logDebug("call", CallEventHelper.callMessage(name, callId));
  }

  public final void startCallFromResponse(JSONObject body) {
    JSONObject call = CallPayloadParser.findCallObject(body);
    String callId = call == null ? "" : call.optString("id", "");
    String url = CallPayloadParser.getString(body, "livekit_url");
    String token = CallPayloadParser.getString(body, "livekit_token");
    // All three of call id, server URL and token are required. If any is empty, a notice is shown
    // instead of starting the call.
    if (callId.isEmpty() || url.isEmpty() || token.isEmpty()) {
      runOnUiThread(new MainActivityTask2(this, 11));
      return;
    }
    // The active call is saved in the store, in memory and in the call service before the call
    // screen opens, so that state already exists when the call activity starts.
    store.setActiveCall(currentGroupId, callId);
    currentActiveCallId = callId;
    CallService.saveCallJoined(this, currentGroupId, callId);
    Intent i = new Intent(this, CallActivity.class);
    i.putExtra("group_id", currentGroupId);
    i.putExtra("call_id", callId);
    i.putExtra("livekit_url", url);
    i.putExtra("livekit_token", token);
    i.putExtra("group_name", currentGroupName);
    // The call activity is started on the UI thread, because this method can be called from a
    // background request.
    runOnUiThread(new FailureNotice(this, 16, i));
  }
}
