package ru.brateria;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends i.i_2 {
  public static final int ACTIVITY_REQUEST_CODE;

  private BrateRiaClient api;
  private ChatDatabase store;
  private MediaCache attachments;
  private LinearLayout messageList;
  private ScrollView messageScroll;
  private final Handler handler = new Handler();
  private String currentGroupId = "";
  private String currentGroupName = "";
  private String currentActiveCallId = "";
  private boolean activeCallJoinable;
  private String currentUserId = "";
  private String pendingAttachmentMessageId = "";
  private int thumbnailEpoch;
  private int thumbnailsInFlight;
  private boolean refreshInFlight;
  private boolean groupsRefreshInFlight;
  private boolean historySyncDone;
  private long pendingReadSequence;
  private boolean focusUnreadPending;
  private boolean pinAfterThumbnails;
  private boolean uploadCancelled;
  private String currentScreen = "groups";
  private boolean stickToBottom = true;
  private String pendingUpdateUrl = "";
  private boolean updateDownloadRunning;
  private String scrollAnchorId = "";
  private final ArrayList<PendingFile> pendingFiles = new ArrayList<>();

  public static String describeError(Exception error) {
    String message = error.getMessage() == null ? "" : error.getMessage();
    // Server error codes are matched by substring, first match wins. Any other error falls through
    // to a generic connection message.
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

  public static void clearCurrentGroup(MainActivity activity) {
    activity.currentGroupId = "";
    activity.restoreCachedGroups();
  }

  public static Handler getHandler(MainActivity activity) {
    return activity.handler;
  }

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
      activity.runOnUiThread(new ActivityTask(activity, 18));
    } catch (Exception error) {
      activity.runOnUiThread(new ActivityTask(activity, 20));
    }
  }

  public static boolean isStickToBottom(MainActivity activity) {
    return activity.stickToBottom;
  }

  public static void scrollToMessage(MainActivity activity, String messageId) {
    // Nothing happens before the message views exist or when the id is empty. An id that matches
    // no row is ignored.
    if (messageId == null || messageId.isEmpty() || activity.messageList == null || activity.messageScroll == null) return;
    for (int index = 0; index < activity.messageList.getChildCount(); index++) {
      var child = activity.messageList.getChildAt(index);
      if (messageId.equals(child.getTag())) {
        activity.stickToBottom = false;
        // The scroll stops 12 dp above the message row. Unpinning keeps new messages from pulling
        // the view back to the bottom.
        activity.messageScroll.smoothScrollTo(0, Math.max(0, child.getTop() - ViewUtils.dp(activity, 12)));
        return;
      }
    }
  }

  public static ChatDatabase getStore(MainActivity activity) {
    return activity.store;
  }

  public static void logout(MainActivity activity) {
    try {
      // The server call is best effort. The local sign-out task runs even if the request fails.
      activity.api.request("POST", "/api/v1/session/logout", "{}");
    } catch (Exception ignored) {
    }
    activity.runOnUiThread(new ActivityTask(activity, 10));
  }

  public static MediaCache getAttachments(MainActivity activity) {
    return activity.attachments;
  }

  public static void loadMembers(MainActivity activity, String groupId) {
    try {
      var members =
          new JSONArray(
              activity.api.executeRequest(
                  "GET", "/api/v1/groups/" + groupId + "/members", null, false, false));
      activity.store.updateGroupMembers(groupId, members);
      activity.runOnUiThread(new GroupTask(activity, groupId, 5));
    } catch (Exception error) {
      activity.handleGroupAccessError(groupId, error);
    }
  }

  public static void sendMessage(MainActivity activity, String text, String clientMessageId, String replyTo) {
    try {
      var attachmentIds = new JSONArray();
      // The loop works on a copy, so later changes to pendingFiles do not disturb it. Cancellation
      // is checked before each upload and once more before the outbox insert, so a cancelled send
      // never queues a message.
      for (var file : new ArrayList<>(activity.pendingFiles)) {
        if (activity.uploadCancelled) throw new IllegalStateException("upload_cancelled");
        var data = activity.readUriBytes(file.uri);
        var id =
            activity.api.uploadFile(
                activity.currentGroupId,
                new ByteArrayInputStream(data),
                file.name,
                file.mime,
                data.length,
                new UploadProgressListener(activity, 0, file));
        var stored = id.optString("id");
        // The uploaded bytes are cached under the server id, so the sender does not download them
        // again. An empty id is still added to the attachment list.
        if (!stored.isEmpty()) activity.attachments.storeMedia(data, stored);
        attachmentIds.put(stored);
      }
      if (activity.uploadCancelled) throw new IllegalStateException("upload_cancelled");
      activity.store.insertOutboxMessage(
          activity.currentGroupId, text, attachmentIds, clientMessageId, replyTo);
      var pending = new JSONObject();
      pending.put("client_message_id", clientMessageId);
      pending.put("group_id", activity.currentGroupId);
      pending.put("text", text);
      pending.put("reply_to_id", replyTo);
      pending.put("attachments", attachmentIds);
      pending.put("created_at_ms", System.currentTimeMillis());
      // This clears only the field. The pending message is still shown on the UI thread with the
      // current time as its creation time.
      activity.pendingAttachmentMessageId = "";
      activity.runOnUiThread(new PendingMessageTask(activity, pending, 0));
    } catch (Exception error) {
      activity.runOnUiThread(new ErrorTask(activity, error, 0));
    }
  }

  public static void refreshGroups(MainActivity activity) {
    // At most one groups refresh runs at a time, and only while the groups screen is showing. The
    // worker task is responsible for clearing groupsRefreshInFlight.
    if (activity.groupsRefreshInFlight || !"groups".equals(activity.currentScreen)) return;
    activity.groupsRefreshInFlight = true;
    new Thread(new ActivityTask(activity, 22)).start();
  }

  public static void installUpdate(MainActivity activity, File apk) {
    // The update state is reset before the installer opens, so a failed install still allows a new
    // download.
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

  public static void openAttachment(MainActivity activity, JSONObject attachment) {
    String contentType = attachment.optString("content_type", "");
    Dialog viewer = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    FrameLayout content = new FrameLayout(activity);
    content.setBackgroundColor(Color.BLACK);
    // Images open in a separate activity and return before the dialog is shown. That dialog is
    // built here but used only for video and other types.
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
      // The download runs off the UI thread. Playback starts on the UI thread once the file is
      // ready.
      new Thread(() -> loadVideo(activity, attachment, videoView)).start();
      return;
    } else {
      ImageView imageView = new ImageView(activity);
      imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      content.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
      ProgressBar progress = new ProgressBar(activity);
      content.addView(progress, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
      viewer.setContentView(content);
      viewer.show();
      activity.attachments.bindFullImage(
          imageView,
          activity.currentGroupId,
          attachment,
          new ProgressImageCallback(activity, progress));
    }
  }

  public static void sendHeartbeat(MainActivity activity) {
    try {
      BrateRiaClient api = activity.api;
      // A heartbeat is sent only with a live session, and failures are ignored.
      if (api != null && api.hasSession())
        activity.api.request("POST", "/api/v1/presence/heartbeat", "{}");
    } catch (Exception ignored) {
    }
  }

  public static void handleCallEvent(MainActivity activity, String type, JSONObject event) {
    // Some events carry their fields at the top level and others inside "payload". The payload is
    // used only when the top level has no group_id and the payload has one.
    JSONObject message = event;
    if (event.optString("group_id", "").isEmpty()) {
      JSONObject embedded = event.optJSONObject("payload");
      if (embedded != null && !embedded.optString("group_id", "").isEmpty()) message = embedded;
    }
    // An explicit type argument wins, and the event's own "type" field is the fallback. When there
    // is no call object, the call id comes from "call_id".
    String callEvent = type.isEmpty() ? message.optString("type", "") : type;
    String groupId = message.optString("group_id", "");
    JSONObject call = message.optJSONObject("call");
    String callId = call == null ? message.optString("call_id", "") : call.optString("id", "");
    if (groupId.isEmpty() || callId.isEmpty()) return;
    JSONArray participants = message.optJSONArray("participants");
    JSONObject participant = message.optJSONObject("participant");
    if ("call.started".equals(callEvent) || "call.join".equals(callEvent)) {
      // The arrival counts as answered when this device already holds the same call or has a
      // record of joining it.
      boolean answerReceived =
          CallManager.isSameCall(groupId, callId)
              || CallPrefs.wasJoinedBy(activity, groupId, callId);
      activity.recordCallArrival(callEvent, callId, participant, answerReceived);
      if (participants != null)
        for (int index = 0; index < participants.length(); index++) {
          activity.recordCallArrival(callEvent, callId, participants.optJSONObject(index), answerReceived);
        }
    }
    // A call object whose status is "ended" is treated the same as a "call.ended" event, whatever
    // event type was given.
    boolean ended = call != null && "ended".equals(call.optString("status"));
    if ("call.ended".equals(callEvent) || ended) {
      activity.store.setActiveCall(groupId, "");
      CallService.clearCallState(activity, groupId);
      // The live call state and the call service are torn down only when the ended call belongs to
      // the group CallManager is currently in. The stored state for other groups is cleared above
      // in every case.
      if (groupId.equals(CallManager.getGroupId())) {
        CallManager.resetCallState(activity.getApplicationContext(), true);
        CallService.stopCallService(activity);
      }
      Intent finished = new Intent("ru.brateria.CALL_ENDED");
      // The package is set so the broadcast reaches only this app's own receivers.
      finished.setPackage(activity.getPackageName());
      finished.putExtra("group_id", groupId);
      finished.putExtra("call_id", callId);
      activity.sendBroadcast(finished);
      if (groupId.equals(activity.currentGroupId)) {
        activity.currentActiveCallId = "";
        activity.activeCallJoinable = false;
        activity.runOnUiThread(new ActivityTask(activity, 12));
      }
    } else if ("call.started".equals(callEvent)) {
      activity.store.setActiveCall(groupId, callId);
      JSONArray callParticipants = message.optJSONArray("participants");
      if (callParticipants != null)
        CallService.handleParticipantUpdate(
            activity, groupId, callId, activity.currentUserId, callParticipants);
      // There is no ringing when this device started the call, either as the outgoing marker or as
      // the saved initiator for this call id, or when it has already joined.
      if (!CallPrefs.isOutgoingCallActive(activity, groupId)
          && !CallPrefs.valueEquals(activity, "call_initiator_".concat(groupId), callId)
          && !CallPrefs.wasJoinedBy(activity, groupId, callId)) {
        boolean ring;
        if (!CallService.shouldShowIncomingCall(activity, groupId, callId)) {
          ring = false;
        } else {
          JSONArray invited = message.optJSONArray("invited_user_ids");
          // A missing invited_user_ids list means everyone is invited. When the list is present,
          // the device rings only if the current user is in it.
          ring = invited == null ? true : MessageJson.containsValue(activity.currentUserId, invited);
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
        activity.activeCallJoinable = ParticipantUtils.canJoin(
            activity.currentUserId, callParticipants);
        activity.runOnUiThread(new ActivityTask(activity, 13));
      }
      if (callParticipants != null && CallManager.isSameCall(groupId, callId)) {
        CallManager.setParticipants(callParticipants);
      }
    } else {
      JSONObject participantState = message.optJSONObject("participant");
      JSONArray callParticipants = message.optJSONArray("participants");
      // A top-level "reason" wins. Otherwise the participant's leave_reason is used, or an empty
      // string when there is no participant.
      String reason = message.optString("reason",
          participantState == null ? "" : participantState.optString("leave_reason", ""));
      if (participantState != null && activity.currentUserId.equals(participantState.optString("user_id"))) {
        String status = participantState.optString("status", "");
        // A timeout is handled like leaving, even if the status says otherwise. A live call is
        // dropped, and a call that is only remembered is just cleared from storage.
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
      if (callParticipants != null && groupId.equals(activity.currentGroupId)) {
        activity.activeCallJoinable = ParticipantUtils.canJoin(activity.currentUserId, callParticipants);
        boolean answerReceived =
            CallManager.isSameCall(groupId, callId)
                || CallPrefs.wasJoinedBy(activity, groupId, callId);
        // When the current user can no longer join and never answered, the call is ended locally
        // and the UI refresh below is skipped.
        if (!activity.activeCallJoinable && !answerReceived) {
          activity.endCall(groupId);
          return;
        }
      }
      if (groupId.equals(activity.currentGroupId)) {
        // An already known call id is kept. This fills it in only when none is known yet.
        if (activity.currentActiveCallId.isEmpty()) activity.currentActiveCallId = callId;
        activity.runOnUiThread(new ActivityTask(activity, 13));
      }
    }
  }

  public static void startCall(MainActivity activity, String groupId) {
    try {
      JSONObject started =
          CallPayloadParser.extractCall(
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
      // An empty initiator_id counts as this user. That way the starter's own device still records
      // itself as the initiator and suppresses its own incoming-call ring.
      if (callInitiatorId.isEmpty() || callInitiatorId.equals(activity.currentUserId)) {
        CallService.saveCallInitiator(activity, groupId, startedCallId);
      }
      CallService.cancelCallNotification(activity, startedCallId);
      activity.currentActiveCallId = startedCallId;
      activity.store.setActiveCall(groupId, startedCallId);
      activity.startCallFromResponse(activity.joinCall(groupId, startedCallId));
    } catch (Exception error) {
      // The outgoing-call markers are removed only when no call is in progress for the group, so a
      // failed start does not erase the markers of a call that is running.
      if (!CallPrefs.isCallInProgress(groupId))
        activity.getSharedPreferences("brateria", MODE_PRIVATE)
            .edit()
            .remove(CallPrefs.outgoingKey(groupId))
            .remove("call_outgoing_at_" + groupId)
            .apply();
      activity.runOnUiThread(new ErrorTask(activity, error, 3));
    }
  }

  public static String getCurrentScreen(MainActivity activity) {
    return activity.currentScreen;
  }

  public static void finishRefresh(MainActivity activity, String groupId, int newMessages) {
    activity.refreshInFlight = false;
    // When the refresh was for another group, the history and unread state of the open group are
    // left alone. Only a re-render happens.
    if (!groupId.equals(activity.currentGroupId)) {
      activity.renderAfterRefresh();
    } else {
      activity.historySyncDone = true;
      // The view jumps to the first unread message when new messages arrived or when a focus
      // request was waiting for this refresh.
      if (newMessages > 0 || activity.focusUnreadPending) {
        activity.focusFirstUnread();
      }
      activity.renderAfterRefresh();
    }
  }

  // Each thumbnail reports once; when the last one of the current epoch is done, the list is pinned to the bottom.
  public static void onThumbnailLoaded(MainActivity activity, int epoch, boolean[] reported) {
    if (reported[0]) return;
    reported[0] = true;
    if (epoch != activity.thumbnailEpoch) return;
    int inFlight = activity.thumbnailsInFlight;
    // The guard keeps the counter from going below zero when more callbacks arrive than were
    // counted. The pin then happens only on the move from 1 to 0.
    if (inFlight > 0) {
      activity.thumbnailsInFlight = inFlight - 1;
      // The list is pinned only when the caller asked for it, no message anchor is being kept, and
      // no jump to the first unread message is pending. Any of those would be undone by a scroll
      // to the bottom.
      if (activity.thumbnailsInFlight == 0
          && activity.pinAfterThumbnails
          && activity.scrollAnchorId.isEmpty()
          && !activity.focusUnreadPending) {
        // The flag is cleared before scrolling, so the pin and the markRead call happen once per
        // batch of thumbnails.
        activity.pinAfterThumbnails = false;
        activity.stickToBottom = true;
        activity.markRead(activity.currentGroupId, activity.pendingReadSequence);
        activity.scrollToBottom();
      }
    }
  }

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
      activity.runOnUiThread(new ErrorTask(activity, error, 9));
    }
  }

}
