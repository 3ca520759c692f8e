package ru.brateria;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import base.HostContext;
import compat.InsetsListeners;
import compat.InsetsRequest;
import compat.ViewState;

public class MainActivity extends HostContext {
  public static final int ACTIVITY_REQUEST_CODE;
  private final Handler handler = new Handler();
  private LinearLayout root;
  private ProgressBar progress;
  private TextView errorView;
  private GroupSocketClient socket;
  private String currentGroupId = "";
  private String currentGroupName = "";
  private boolean activeCallJoinable = false;
  private String currentActiveCallId = "";
  private String currentScreen = "groups";
  private String replyToId = "";
  private String replyAuthor = "";
  private String replySnippet = "";
  private LinearLayout messageList;
  private ScrollView messageScroll;
  private ImageButton sendButton;
  private final Set<String> outboxSending = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  private LinearLayout contextBar;
  private String editingMessageId = "";
  private String scrollAnchorId = "";
  private boolean showingBackgroundSettings = false;
  private boolean focusUnreadPending = false;
  private long pendingReadSequence = 0L;
  private boolean pendingHistory = false;
  private boolean pendingHistoryFull = false;
  private ChatDatabase store;
  private MediaCache attachments;
  private JSONArray allGroups = new JSONArray();
  private boolean groupSearchOpen = false;
  private String groupSearchQuery = "";
  private int groupSearchIndex = 0;
  private boolean groupSearchArmKeyboard = false;
  private EditText groupSearchInput;
  private boolean chatSearchOpen = false;
  private String chatSearchQuery = "";
  private int chatSearchIndex = 0;
  private LinearLayout chatTitleBar;
  private LinearLayout chatSearchBar;
  private EditText chatSearchInput;
  private TextView chatSearchStatus;
  private LinearLayout chatSearchTools;
          private final LruCache<String, Bitmap> generatedAvatars = new LruCache<String, Bitmap>(128);

  private final Runnable refresher = new MessagePollTask(this);

  // Returns true when the back press was consumed by closing a search or leaving a screen.
  public static boolean handleBackPressed(MainActivity activity) {
    boolean handled = true;
    if (activity.chatSearchOpen && "chat".equals(activity.currentScreen)) {
      activity.closeChatSearch();
    } else if (activity.groupSearchOpen && "groups".equals(activity.currentScreen)) {
      activity.closeGroupSearch();
    } else if ("profile".equals(activity.currentScreen) || "theme".equals(activity.currentScreen)
        || "notifications".equals(activity.currentScreen) || "background".equals(activity.currentScreen)
        || "cache".equals(activity.currentScreen) || "debug".equals(activity.currentScreen)) {
      activity.showSettings();
    } else if ("members".equals(activity.currentScreen)) {
      activity.openGroup(activity.currentGroupId, activity.currentGroupName);
    } else if ("settings".equals(activity.currentScreen) || "join".equals(activity.currentScreen)
        || "chat".equals(activity.currentScreen) || "connecting".equals(activity.currentScreen)) {
      activity.showGroupList();
    } else {
      handled = false;
    }
    return handled;
  }

  public static void applyActiveCall(MainActivity activity, String groupId, String callId, boolean ended,
      boolean joinable) {
    // Updates for a group other than the one on screen, or for a finishing activity, are ignored.
    if (!groupId.equals(activity.currentGroupId) || activity.isFinishing()) return;
    boolean joined;
    if (!CallState.isCurrent(groupId, callId)) {
      String startAction = CallService.ACTION_START;
      joined = CallHistory.hasJoined(activity, groupId, callId);
    } else {
      joined = true;
    }
    // The call bar is shown only for a live call with an id that can be joined or has already been
    // joined. Any other case tears down the local call state and clears the stored active call.
    if (!ended && callId != null && !callId.isEmpty() && (joinable || joined)) {
      activity.currentActiveCallId = callId;
      activity.store.saveActiveCall(groupId, callId);
      activity.activeCallJoinable = joinable;
      activity.updateCallBar();
      // Background service start is skipped when the preference already records this call id for
      // the group, so a repeated update does not restart it.
      if (!callId.equals(activity.prefs().getString("background_active_call_".concat(groupId), ""))
          && CallService.canStartBackground(activity, groupId, callId)) {
        CallService.startBackground(activity, groupId, callId,
            activity.currentGroupName.isEmpty() ? "\u0413\u0440\u0443\u043f\u043f\u0430" : activity.currentGroupName);
      }
    } else {
      if (CallState.isCurrent(groupId, activity.currentActiveCallId)) {
        CallState.leave(activity.getApplicationContext(), true);
        CallService.stop(activity);
      }
      activity.clearActiveCall(groupId);
    }
  }

  public final void onSessionExpired() {
    // Tears down the socket and refresh loop before showing the welcome screen. Clearing
    // currentGroupId makes later group-bound callbacks ignore themselves.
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

  public final void addButton(String text, View.OnClickListener listener) {
    View button = ViewFactory.createButton(this, text, getColor(ColorRes.blue), getColor(ColorRes.surface));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dp(this, 50));
    params.setMargins(0, 0, 0, ViewFactory.dp(this, 8));
    root.addView(button, params);
    button.setOnClickListener(listener);
  }

  public final void showMessageScroll() {
    if (messageScroll != null && messageScroll.getVisibility() != View.VISIBLE) {
      messageScroll.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Scrolls so the message tagged anchorId is centred, retrying until the rows are measured. A
   * retry is dropped once a newer anchor has replaced this one.
   */
  public final void scrollToAnchor(final int attempt, final String anchorId) {
    if (messageScroll == null || !anchorId.equals(scrollAnchorId)) return;
    if (messageScroll != null && messageList != null && messageScroll.getHeight() != 0 && messageScroll.getChildCount() != 0) {
      for (int index = 0; index < messageList.getChildCount(); index++) {
        View item = messageList.getChildAt(index);
        if (!anchorId.equals(item.getTag())) continue;
        // A row whose top is still 0 is usually not laid out yet. Only the first row may
        // legitimately sit at 0, which is why the first row is handled on its own.
        boolean measured = item.isLaidOut() && item.getHeight() > 0 && item.getTop() > 0;
        boolean top = index == 0 && item.isLaidOut() && item.getHeight() > 0 && item.getTop() == 0;
        if (!measured && !top) break;
        View targetChild = item;
        if (item instanceof ViewGroup && ((ViewGroup) item).getChildCount() > 0) {
          targetChild = ((ViewGroup) item).getChildAt(0);
        }
        // Centres the row's first child in the viewport. The result is then clamped between 0 and
        // the content height minus the viewport height, so scrollTo never goes past either end.
        int target = item.getTop() + targetChild.getTop()
            - Math.max(0, (messageScroll.getHeight() - targetChild.getHeight()) / 2);
        int max = Math.max(0, messageScroll.getChildAt(0).getHeight() - messageScroll.getHeight());
        messageScroll.scrollTo(0, Math.max(0, Math.min(target, max)));
        // Clearing the anchor stops any pending retries, because each retry returns early when its
        // anchorId no longer equals scrollAnchorId.
        scrollAnchorId = "";
        focusUnreadPending = false;
        markGroupRead(currentGroupId, pendingReadSequence);
        showMessageScroll();
        return;
      }
    }
    // This gives up after 12 retries spaced 50 ms apart, about 600 ms in all. The list is still
    // made visible, so it never stays hidden.
    if (attempt >= 12) {
      showMessageScroll();
      return;
    }
    messageScroll.postDelayed(new AnchorRunnable(this, anchorId, attempt, 0), 50L);
  }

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

  public final boolean showChatSearchMatch() {
    ArrayList<Integer> matches = findMessageMatches(chatSearchQuery);
    // Returns false when there is nothing to show, so the caller can tell that no match was
    // displayed.
    if (matches.isEmpty() || messageList == null || messageScroll == null) return false;
    // Wraps back to the first match when the index runs past either end, for example after the
    // query changed and fewer matches remain.
    if (chatSearchIndex < 0 || chatSearchIndex >= matches.size()) chatSearchIndex = 0;
    // Match indexes count positions in the stored message array. They are used directly as child
    // indexes of messageList, so they only line up when each stored message renders as exactly one
    // row.
    int item = matches.get(chatSearchIndex).intValue();
    if (item < 0 || item >= messageList.getChildCount()) return false;
    View row = messageList.getChildAt(item);
    messageScroll.post(new ViewRunnable(this, row, 0));
    if (chatSearchStatus != null) {
      chatSearchStatus.setText((chatSearchIndex + 1) + " \u0438\u0437 " + matches.size());
    }
    return true;
  }

  public final ImageView createAvatarView(String name, String avatarId, String avatarKey, boolean forceFetch) {
    ImageView image = new ImageView(this);
    String trimmed = name == null ? "" : name.trim();
    String letter = trimmed.isEmpty() ? "?" : trimmed.substring(0, 1).toUpperCase(Locale.getDefault());
    // The key includes the letter, the avatar key and the theme colour. A colour change therefore
    // produces new placeholders instead of reusing stale ones.
    String cacheKey = letter + "\n" + (avatarKey == null ? "" : avatarKey) + "\n" + getColor(ColorRes.blue);
    Bitmap generated = generatedAvatars.get(cacheKey);
    if (generated == null) {
      int dim = 96;
      generated = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(generated);
      Paint paint = new Paint();
      paint.setColor(getColor(ColorRes.blue));
      // The circle fills the 96px bitmap: centre 48, radius 48. The text baseline at 62 puts the
      // 46px glyph roughly in the vertical middle.
      canvas.drawCircle(48, 48, 48, paint);
      paint.setColor(0xFFFFFFFF);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(46);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      paint.setAntiAlias(true);
      canvas.drawText(letter, 48, 62, paint);
      generatedAvatars.put(cacheKey, generated);
    }
    image.setImageBitmap(generated);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    image.setClipToOutline(true);
    image.setOutlineProvider(new RoundOutlineProvider(this));
    // The generated letter avatar stays as the placeholder. A real image is bound only when both
    // the id and the key are non-empty.
    if (attachments != null && avatarId != null && !avatarId.isEmpty() && avatarKey != null && !avatarKey.isEmpty()) {
      attachments.bindAvatar(image, avatarId, avatarKey, forceFetch);
    }
    return image;
  }

  public final EditText createInputField(String hint, String value, Runnable submit) {
    EditText field = ViewFactory.createEditText(this, hint, getColor(ColorRes.ink), getColor(ColorRes.muted));
    field.setText(value);
    field.setSingleLine(true);
    field.setImeOptions(3);
    field.setOnEditorActionListener(new SubmitActionListener(submit));
    return field;
  }

  // --- Reply context ---

  public final void clearReplyContext() {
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

  public final void postUiText(String text) {
    runOnUiThread(new UiStringTask(this, text, 11));
  }

  public final void closeGroupSearch() {
    groupSearchOpen = false;
    groupSearchQuery = "";
    groupSearchIndex = 0;
    groupSearchArmKeyboard = false;
    if (groupSearchInput != null) hideKeyboard(groupSearchInput);
    showGroups(allGroups);
  }

  public final void setLoading(boolean loading) {
    if (progress != null) progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    // Starting a load clears any previous error text. Stopping a load leaves the text as it is.
    if (errorView != null && loading) errorView.setText("");
  }

  // Decodes the picked image, applies EXIF rotation and re-encodes it as JPEG no larger than 512px per side.
  public final byte[] compressImage(Uri uri) throws FileNotFoundException {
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
    // Halve the decode size while both dimensions would stay at least 512, so the later exact
    // resize starts from the smallest bitmap that is still large enough. For example, 4000x3000
    // gives sample 4 (1000x750); sample 8 would drop the height to 375.
    while (width / (sample * 2) >= 512 && height / (sample * 2) >= 512) {
      sample *= 2;
    }
    decode.inSampleSize = sample;
    Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, decode);
    try {
      imageStream.close();
    } catch (Exception ignored) {
    }
    if (bitmap == null) throw new IllegalStateException("image_decode_failed");

    // A third stream is opened because the first two were consumed by decoding. Any failure here
    // keeps the unrotated bitmap rather than losing the image.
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
            // createBitmap may return the same instance when no transform is needed, so the source
            // is recycled only when a new bitmap was produced.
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
    if (oldWidth > 512 || oldHeight > 512) {
      // One scale for both sides keeps the aspect ratio, and the larger side becomes 512. For
      // example, 1000x750 gives 0.512, so 512x384. Math.max keeps a very thin image from rounding
      // to zero.
      float scale = Math.min(512.0F / oldWidth, 512.0F / oldHeight);
      Bitmap resized = Bitmap.createScaledBitmap(bitmap,
          Math.max(1, Math.round(oldWidth * scale)),
          Math.max(1, Math.round(oldHeight * scale)), true);
      if (resized != bitmap) bitmap.recycle();
      bitmap = resized;
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
    bitmap.recycle();
    return output.toByteArray();
  }

  // Drops the socket and refresh loop and installs a fresh root layout as the content view.
  public final void createRootLayout() {
    // Every screen rebuild closes the socket and stops polling. A screen that needs them must
    // start them again after this call.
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
    int canvasColor = getColor(ColorRes.chat_canvas);
    int markColor = getColor(ColorRes.chat_canvas_mark);
    float spacing = ViewFactory.dp(this, 18);
    float markSize = Math.max(1.0F, ViewFactory.dp(this, 1));
    root.setBackground(new CanvasPatternDrawable(spacing, markSize, canvasColor, markColor));
    setContentView(root);
    RootInsetsListener insetsListener = new RootInsetsListener(this, side, top, bottom);
    WeakHashMap views = ViewState.views;
    InsetsListeners.set(root, insetsListener);
    InsetsRequest.request(root);
  }

  public final void sendOutboxMessage(JSONObject message) {
    String clientMessageId = message.optString("client_message_id");
    // The set add returns false for an id that is already being sent, so a message is never sent
    // twice at the same time. Messages without a client_message_id are not sent from here at all.
    if (!clientMessageId.isEmpty() && outboxSending.add(clientMessageId)) {
      new Thread(new OutboxRunnable(this, clientMessageId, message, 1)).start();
    }
  }

  public final void showBackgroundSettings() {
    setScreen("background");
    showingBackgroundSettings = true;
    // createRootLayout resets showingBackgroundSettings to false. The flag set just above is
    // therefore cleared again by this call.
    createRootLayout();
    View back = createIconButton(DrawableResources.ic_ec_back, "\u041d\u0430\u0437\u0430\u0434");
    root.addView(back, new LinearLayout.LayoutParams(ViewFactory.dp(this, 48), ViewFactory.dp(this, 48)));
    back.setOnClickListener(new ScreenClickListener(this, 3));
    addSpace(16);
    root.addView(createTitle("\u0424\u043e\u043d\u043e\u0432\u0430\u044f \u0440\u0430\u0431\u043e\u0442\u0430"));
    root.addView(ViewFactory.createText(this,
        "\u0424\u043e\u043d\u043e\u0432\u044b\u0439 \u043c\u043e\u043d\u0438\u0442\u043e\u0440\u0438\u043d\u0433 \u043d\u043e\u0432\u044b\u0445 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439 \u0438 \u0437\u0432\u043e\u043d\u043a\u043e\u0432 \u0432\u043a\u043b\u044e\u0447\u0430\u0435\u0442\u0441\u044f \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438.",
        15, getColor(ColorRes.muted)));
    addSpace(18);
    addButton("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439",
        new ScreenClickListener(this, 4));
    addButton("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u044d\u043d\u0435\u0440\u0433\u043e\u0441\u0431\u0435\u0440\u0435\u0436\u0435\u043d\u0438\u044f",
        new ScreenClickListener(this, 5));
    addButton("\u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0443",
        new ScreenClickListener(this, 6));
  }

  public final void flushPendingHistory() {
    if (pendingHistory && !currentGroupId.isEmpty()) {
      // The flags are cleared before loadHistory runs, so a new request raised during loading is
      // kept for the next flush and not lost.
      boolean full = pendingHistoryFull;
      pendingHistory = false;
      pendingHistoryFull = false;
      loadHistory(false, full);
    }
  }

}
