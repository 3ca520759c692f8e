/*
 * Keeps a local SQLite store of chat groups, messages, an outbox of unsent messages, key-value
 * meta entries and debug logs, shared through the single instance that getInstance returns. Server
 * JSON comes in through syncGroups, saveMessage/upsertMessage and updateGroupMembers. It goes back
 * out as JSON arrays from the getters, which rename some columns (created_at becomes
 * created_at_ms) and parse stored JSON text back into objects. Outbox rows are keyed by
 * client_message_id: insertOutboxMessage adds them, markOutboxFailed counts attempts, and
 * upsertMessage deletes the row when a message with the same id is stored. Timestamps arrive as
 * ISO-like strings and are stored as UTC epoch milliseconds through parseTimestamp.
 */
package ru.brateria;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ChatDatabase extends SQLiteOpenHelper {
  private static final String NAME = "brateria.db";
  private static final int VERSION = 5;
  /**
   * Created lazily by getInstance and then shared by every caller; creation is guarded by that
   * synchronized method.
   */
  private static ChatDatabase instance;

  public ChatDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  public static synchronized ChatDatabase getInstance(Context context) {
    if (instance == null) {
      // Uses the application context so the shared helper does not keep alive whichever Activity
      // or Service asked for it first.
      instance = new ChatDatabase(context.getApplicationContext(), NAME, null, VERSION);
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Builds the version-5 schema in full, so a fresh install never runs onUpgrade; any column
    // added here also needs a matching ALTER step there.
    db.execSQL("CREATE TABLE groups (id TEXT PRIMARY KEY, name TEXT NOT NULL, unread_count INTEGER NOT NULL DEFAULT 0, unread_call_count INTEGER NOT NULL DEFAULT 0, read_seq INTEGER NOT NULL DEFAULT 0, active_call_id TEXT NOT NULL DEFAULT '', last_message TEXT, last_message_at INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL DEFAULT 0)");
    db.execSQL("CREATE TABLE messages (id TEXT PRIMARY KEY, group_id TEXT NOT NULL, user_id TEXT NOT NULL, author_name TEXT NOT NULL, author_avatar_id TEXT NOT NULL DEFAULT '', client_message_id TEXT, text TEXT NOT NULL, group_seq INTEGER NOT NULL, created_at INTEGER NOT NULL, edited_at INTEGER NOT NULL DEFAULT 0, is_hidden INTEGER NOT NULL DEFAULT 0, read_by_all INTEGER NOT NULL DEFAULT 0, read_state TEXT NOT NULL DEFAULT '', read_count INTEGER NOT NULL DEFAULT 0, member_count INTEGER NOT NULL DEFAULT 0, reply_to_id TEXT, reply_preview TEXT, attachments TEXT, reactions TEXT, reaction_counts TEXT NOT NULL DEFAULT '{}', read_receipts TEXT NOT NULL DEFAULT '[]')");
    db.execSQL("CREATE INDEX messages_group_seq ON messages(group_id, group_seq)");
    db.execSQL("CREATE TABLE outbox (id INTEGER PRIMARY KEY AUTOINCREMENT, client_message_id TEXT NOT NULL UNIQUE, group_id TEXT NOT NULL, text TEXT NOT NULL, reply_to_id TEXT NOT NULL DEFAULT '', attachments TEXT NOT NULL, created_at INTEGER NOT NULL, attempts INTEGER NOT NULL DEFAULT 0, last_error TEXT)");
    db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)");
    db.execSQL("CREATE TABLE debug_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, level TEXT NOT NULL, message TEXT NOT NULL)");
    db.execSQL("CREATE INDEX debug_logs_time ON debug_logs(timestamp)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The steps are cumulative rather than else-chained, so a database at version 2 runs the 3, 4
    // and 5 blocks in order; a new version needs its own block added at the end.
    if (oldVersion < 2) {
      db.execSQL("ALTER TABLE groups ADD COLUMN active_call_id TEXT NOT NULL DEFAULT ''");
    }
    if (oldVersion < 3) {
      db.execSQL("ALTER TABLE messages ADD COLUMN read_count INTEGER NOT NULL DEFAULT 0");
      db.execSQL("ALTER TABLE messages ADD COLUMN member_count INTEGER NOT NULL DEFAULT 0");
      db.execSQL("ALTER TABLE messages ADD COLUMN reaction_counts TEXT NOT NULL DEFAULT '{}'");
      db.execSQL("ALTER TABLE messages ADD COLUMN read_receipts TEXT NOT NULL DEFAULT '[]'");
    }
    if (oldVersion < 4) {
      db.execSQL("ALTER TABLE messages ADD COLUMN read_state TEXT NOT NULL DEFAULT ''");
    }
    if (oldVersion < 5) {
      db.execSQL("ALTER TABLE outbox ADD COLUMN reply_to_id TEXT NOT NULL DEFAULT ''");
    }
  }

  /**
   * Replaces the local group list with the server's in one transaction: each group is upserted,
   * then every row whose id was absent is deleted, and any exception leaves the old table
   * unchanged.
   */
  public void syncGroups(JSONArray groups) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      List<String> remoteIds = new ArrayList<>();
      for (int i = 0; i < groups.length(); i++) {
        JSONObject group = groups.optJSONObject(i);
        if (group == null) continue;
        JSONObject last = group.optJSONObject("last_message");
        // CONFLICT_REPLACE deletes and reinserts the row, so unread_call_count, which is not set
        // here, goes back to its default of 0 on every sync.
        ContentValues values = new ContentValues();
        values.put("id", group.optString("id"));
        values.put("name", group.optString("name", ""));
        values.put("unread_count", group.optInt("unread_count", 0));
        values.put("read_seq", group.optLong("read_seq", 0));
        values.put("active_call_id", group.optString("active_call_id", ""));
        values.put("last_message", last == null ? "" : last.optString("text", ""));
        // A group without last_message gets an empty preview and time 0, which sorts it after all
        // groups that have messages in getGroups.
        values.put("last_message_at", last == null ? 0 : parseTimestamp(last.optString("created_at")));
        values.put("updated_at", System.currentTimeMillis());
        db.insertWithOnConflict("groups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        remoteIds.add(group.optString("id"));
      }
      // Drop every local group the server no longer reports
      if (remoteIds.isEmpty()) db.delete("groups", null, null);
      else {
        StringBuilder where = new StringBuilder("id NOT IN (");
        String[] args = remoteIds.toArray(new String[0]);
        // Adds one placeholder per id, so three ids give "id NOT IN (?,?,?)"; the ids are bound as
        // arguments and never pasted into the SQL.
        for (int i = 0; i < args.length; i++) { if (i > 0) where.append(','); where.append('?'); }
        db.delete("groups", where.append(')').toString(), args);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public JSONArray getGroups() {
    JSONArray groups = new JSONArray();
    // Newest last message first; groups with equal times, including all those at 0, fall back to
    // case-insensitive name order.
    Cursor c = getReadableDatabase().query("groups", null, null, null, null, null, "last_message_at DESC, name COLLATE NOCASE");
    while (c.moveToNext()) {
      JSONObject g = new JSONObject();
      putSafely(g, "id", c.getString(c.getColumnIndexOrThrow("id")));
      putSafely(g, "name", c.getString(c.getColumnIndexOrThrow("name")));
      putSafely(g, "unread_count", c.getInt(c.getColumnIndexOrThrow("unread_count")));
      putSafely(g, "read_seq", c.getLong(c.getColumnIndexOrThrow("read_seq")));
      putSafely(g, "active_call_id", c.getString(c.getColumnIndexOrThrow("active_call_id")));
      putSafely(g, "last_message", c.getString(c.getColumnIndexOrThrow("last_message")));
      putSafely(g, "last_message_at", c.getLong(c.getColumnIndexOrThrow("last_message_at")));
      groups.put(g);
    }
    c.close();
    return groups;
  }

  /**
   * Returns the group's messages oldest first by group_seq, with the time columns renamed to *_ms
   * and the JSON-text columns parsed back into objects or arrays.
   */
  public JSONArray getMessages(String groupId) {
    JSONArray messages = new JSONArray();
    Cursor c = getReadableDatabase().query("messages", null, "group_id=?", new String[] { groupId }, null, null, "group_seq ASC");
    while (c.moveToNext()) {
      JSONObject m = new JSONObject();
      putSafely(m, "id", c.getString(c.getColumnIndexOrThrow("id")));
      putSafely(m, "group_id", c.getString(c.getColumnIndexOrThrow("group_id")));
      putSafely(m, "user_id", c.getString(c.getColumnIndexOrThrow("user_id")));
      putSafely(m, "author_name", c.getString(c.getColumnIndexOrThrow("author_name")));
      putSafely(m, "author_avatar_id", c.getString(c.getColumnIndexOrThrow("author_avatar_id")));
      putSafely(m, "client_message_id", c.getString(c.getColumnIndexOrThrow("client_message_id")));
      putSafely(m, "text", c.getString(c.getColumnIndexOrThrow("text")));
      putSafely(m, "group_seq", c.getLong(c.getColumnIndexOrThrow("group_seq")));
      putSafely(m, "created_at_ms", c.getLong(c.getColumnIndexOrThrow("created_at")));
      putSafely(m, "edited_at_ms", c.getLong(c.getColumnIndexOrThrow("edited_at")));
      // Stored as 0/1 and exposed as a boolean.
      putSafely(m, "is_hidden", c.getInt(c.getColumnIndexOrThrow("is_hidden")) == 1);
      putSafely(m, "read_state", c.getString(c.getColumnIndexOrThrow("read_state")));
      putSafely(m, "member_count", c.getInt(c.getColumnIndexOrThrow("member_count")));
      putParsedJson(m, "reaction_counts", c.getString(c.getColumnIndexOrThrow("reaction_counts")));
      putParsedJson(m, "read_receipts", c.getString(c.getColumnIndexOrThrow("read_receipts")));
      putSafely(m, "reply_to_id", c.getString(c.getColumnIndexOrThrow("reply_to_id")));
      // An empty stored preview is skipped by putParsedJson, so a message without a reply has no
      // reply_preview key.
      putParsedJson(m, "reply_preview", c.getString(c.getColumnIndexOrThrow("reply_preview")));
      putParsedJson(m, "attachments", c.getString(c.getColumnIndexOrThrow("attachments")));
      putParsedJson(m, "reactions", c.getString(c.getColumnIndexOrThrow("reactions")));
      messages.put(m);
    }
    c.close();
    return messages;
  }

  public boolean saveMessage(JSONObject message) {
    // Passes the plain writable database with no transaction, so the outbox delete and the message
    // insert inside upsertMessage are separate writes.
    return upsertMessage(getWritableDatabase(), message);
  }

  /**
   * Stores the group's member user ids and their count in meta, then recomputes read_state and
   * member_count on every stored message of that group.
   */
  public void updateGroupMembers(String groupId, JSONArray members) {
    if (groupId == null || groupId.isEmpty()) return;
    JSONArray memberIds = new JSONArray();
    for (int i = 0; i < members.length(); i++) {
      JSONObject member = members.optJSONObject(i);
      if (member == null) continue;
      String userId = member.optString("user_id", "");
      // Members without a user_id are left out of both the id list and the count.
      if (!userId.isEmpty()) memberIds.put(userId);
    }
    putMeta("member_ids:" + groupId, memberIds.toString());
    putMeta("members:" + groupId, String.valueOf(memberIds.length()));
    // Reads back the list it just wrote, so the recomputation uses the same parsed ids that a
    // later getMemberIds call returns.
    JSONArray readerIds = getMemberIds(groupId);
    int memberCount;
    if (readerIds == null) {
      // Fall back to the stored member count when the id list is unavailable
      memberCount = 0;
      try {
        // A missing or non-numeric stored count leaves memberCount at 0.
        memberCount = Integer.parseInt(getMeta("members:" + groupId, "0"));
      } catch (Exception ignored) {}
    } else {
      memberCount = readerIds.length();
    }
    SQLiteDatabase db = getWritableDatabase();
    // Loads the messages in full and updates them one row at a time outside a transaction, so this
    // issues one UPDATE per message.
    JSONArray messages = getMessages(groupId);
    for (int i = 0; i < messages.length(); i++) {
      JSONObject message = messages.optJSONObject(i);
      if (message == null) continue;
      // read_state comes from InviteUtils.computeReadState, which is given the sender, the read
      // receipts, the member count, group_seq and the id list.
      String state = InviteUtils.computeReadState(
        message.optString("user_id"),
        message.optJSONArray("read_receipts"),
        memberCount,
        message.optLong("group_seq", 0),
        readerIds
      );
      ContentValues values = new ContentValues();
      values.put("read_state", state);
      values.put("member_count", memberCount);
      db.update("messages", values, "id=?", new String[] { message.optString("id") });
    }
  }

  /**
   * Queues an unsent message, and attachments must not be null because it is serialised with
   * toString. With CONFLICT_IGNORE, a second insert with the same client_message_id keeps the
   * first row and its attempt count.
   */
  public void insertOutboxMessage(String groupId, String text, JSONArray attachments, String clientMessageId, String replyToId) {
    ContentValues values = new ContentValues();
    values.put("client_message_id", clientMessageId);
    values.put("group_id", groupId);
    values.put("text", text);
    values.put("reply_to_id", replyToId == null ? "" : replyToId);
    values.put("attachments", attachments.toString());
    values.put("created_at", System.currentTimeMillis());
    getWritableDatabase().insertWithOnConflict("outbox", null, values, SQLiteDatabase.CONFLICT_IGNORE);
  }

  public JSONArray getOutbox() {
    JSONArray result = new JSONArray();
    // Oldest queued entries come first, so resending in this order keeps the order in which they
    // were queued.
    Cursor c = getReadableDatabase().query("outbox", null, null, null, null, null, "created_at ASC");
    while (c.moveToNext()) {
      JSONObject item = new JSONObject();
      // The autoincrement key is exposed as row_id rather than id.
      putSafely(item, "row_id", c.getLong(c.getColumnIndexOrThrow("id")));
      putSafely(item, "client_message_id", c.getString(c.getColumnIndexOrThrow("client_message_id")));
      putSafely(item, "group_id", c.getString(c.getColumnIndexOrThrow("group_id")));
      putSafely(item, "text", c.getString(c.getColumnIndexOrThrow("text")));
      putSafely(item, "reply_to_id", c.getString(c.getColumnIndexOrThrow("reply_to_id")));
      putParsedJson(item, "attachments", c.getString(c.getColumnIndexOrThrow("attachments")));
      putSafely(item, "created_at_ms", c.getLong(c.getColumnIndexOrThrow("created_at")));
      putSafely(item, "attempts", c.getInt(c.getColumnIndexOrThrow("attempts")));
      putSafely(item, "last_error", c.getString(c.getColumnIndexOrThrow("last_error")));
      result.put(item);
    }
    c.close();
    return result;
  }

  public void removeOutboxMessage(String clientMessageId) { getWritableDatabase().delete("outbox", "client_message_id=?", new String[] { clientMessageId }); }

  public void renameOutboxMessage(String oldClientMessageId, String newClientMessageId) {
    // Does nothing when the old id is null or empty, when the new id is empty, or when both ids
    // are equal; otherwise the queued row with the old id takes the new one.
    if (oldClientMessageId == null || oldClientMessageId.equals(newClientMessageId) || oldClientMessageId.isEmpty() || newClientMessageId.isEmpty()) return;
    ContentValues values = new ContentValues();
    values.put("client_message_id", newClientMessageId);
    getWritableDatabase().update("outbox", values, "client_message_id=?", new String[] { oldClientMessageId });
  }

  public void markOutboxFailed(String clientMessageId, String error) {
    ContentValues values = new ContentValues();
    Cursor c = getReadableDatabase().query("outbox", new String[] { "attempts" }, "client_message_id=?", new String[] { clientMessageId }, null, null, null);
    // If no row matches, attempts is read as 0 and the update below matches nothing, so the call
    // has no effect.
    int attempts = c.moveToFirst() ? c.getInt(0) : 0;
    c.close();
    values.put("attempts", attempts + 1);
    // A null error is stored as an empty string, so last_error is not NULL once a failure has been
    // recorded.
    values.put("last_error", error == null ? "" : error);
    getWritableDatabase().update("outbox", values, "client_message_id=?", new String[] { clientMessageId });
  }

  public void setActiveCall(String groupId, String callLogId) {
    ContentValues values = new ContentValues();
    // A null callLogId clears the call by storing the column's default of an empty string; a
    // groupId with no row changes nothing.
    values.put("active_call_id", callLogId == null ? "" : callLogId);
    getWritableDatabase().update("groups", values, "id=?", new String[] { groupId });
  }

  public void updateAuthorAvatar(String userId, String avatarVersion) {
    if (userId == null || userId.isEmpty()) return;
    ContentValues values = new ContentValues();
    values.put("author_avatar_id", avatarVersion);
    // Rewrites the avatar on every stored message by this user, in all groups.
    getWritableDatabase().update("messages", values, "user_id=?", new String[] { userId });
  }

  /**
   * Returns null both when no list was stored and when the stored text fails to parse; a stored
   * "[]" comes back as an empty array.
   */
  public JSONArray getMemberIds(String groupId) {
    String raw = getMeta("member_ids:" + groupId, "");
    if (raw.isEmpty()) return null;
    try {
      return new JSONArray(raw);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Static and takes the database as a parameter, so it can run on any open handle of this schema.
   * Returns true unless insertWithOnConflict reports -1.
   */
  public static boolean upsertMessage(SQLiteDatabase db, JSONObject message) {
    JSONObject reply = message.optJSONObject("reply_preview");
    ContentValues values = new ContentValues();
    values.put("id", message.optString("id"));
    values.put("group_id", message.optString("group_id"));
    values.put("user_id", message.optString("user_id"));
    // A message without author_name gets the fixed default name literal.
    values.put("author_name", message.optString("author_name", "Участник"));
    String authorAvatar = message.optString("author_avatar_id", "");
    // REPLACE deletes the old row before reinserting it, so without this lookup an update that
    // lacks author_avatar_id would erase the avatar stored earlier.
    if (authorAvatar.isEmpty()) {
      // Keep the avatar already stored for this message
      Cursor previous = db.query("messages", new String[] { "author_avatar_id" }, "id=?", new String[] { message.optString("id") }, null, null, null);
      if (previous.moveToFirst() && previous.getString(0) != null) {
        authorAvatar = previous.getString(0);
      }
      previous.close();
    }
    values.put("author_avatar_id", authorAvatar);
    values.put("client_message_id", message.optString("client_message_id", ""));
    values.put("text", message.optString("text", ""));
    values.put("group_seq", message.optLong("group_seq", 0));
    // Missing or unparsable times are stored as 0; see parseTimestamp.
    values.put("created_at", parseTimestamp(message.optString("created_at")));
    values.put("edited_at", parseTimestamp(message.optString("edited_at")));
    // A message is stored as hidden if it is flagged is_hidden or if its text equals the literal
    // marker string compared here.
    values.put(
      "is_hidden",
      message.optBoolean("is_hidden") || "[удалено]".equals(message.optString("text")) ? 1 : 0
    );
    values.put("read_state", message.optString("read_state", ""));
    values.put("member_count", message.optInt("member_count", 0));
    // Absent JSON fields are stored as "{}" or "[]" so the readers always get parseable text;
    // reply_preview instead stores an empty string, which putParsedJson skips.
    values.put("reaction_counts", message.optJSONObject("reaction_counts") == null ? "{}" : message.optJSONObject("reaction_counts").toString());
    values.put("read_receipts", message.optJSONArray("read_receipts") == null ? "[]" : message.optJSONArray("read_receipts").toString());
    values.put("reply_to_id", message.optString("reply_to_id", ""));
    values.put("reply_preview", reply == null ? "" : reply.toString());
    values.put("attachments", message.optJSONArray("attachments") == null ? "[]" : message.optJSONArray("attachments").toString());
    values.put("reactions", message.optJSONArray("reactions") == null ? "[]" : message.optJSONArray("reactions").toString());
    String clientMessageId = message.optString("client_message_id", "");
    // Deletes the outbox row with the same client_message_id before the message row is written, so
    // this delete happens even if the insert below fails.
    if (!clientMessageId.isEmpty()) db.delete("outbox", "client_message_id=?", new String[] { clientMessageId });
    return db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
  }

  /**
   * Upserts on key, and a null value is stored as an empty string.
   */
  public void putMeta(String key, String value) {
    ContentValues values = new ContentValues();
    values.put("key", key);
    values.put("value", value == null ? "" : value);
    getWritableDatabase().insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  public String getMeta(String key, String fallback) {
    Cursor c = getReadableDatabase().query("meta", new String[] { "value" }, "key=?", new String[] { key }, null, null, null);
    // The fallback is returned only when no row exists; a stored empty string is returned as it
    // is.
    String value = c.moveToFirst() ? c.getString(0) : fallback;
    c.close();
    return value;
  }

  public void logDebug(String level, String message) {
    ContentValues values = new ContentValues();
    values.put("timestamp", System.currentTimeMillis());
    values.put("level", level);
    // Caps the stored text at 4000 characters, and a null message is stored as empty text.
    values.put("message", message == null ? "" : message.substring(0, Math.min(message.length(), 4000)));
    getWritableDatabase().insert("debug_logs", null, values);
  }

  public JSONArray getDebugLogs() {
    JSONArray logs = new JSONArray();
    // Returns at most the 300 most recently inserted entries, newest first.
    Cursor c = getReadableDatabase().query("debug_logs", null, null, null, null, null, "id DESC", "300");
    while (c.moveToNext()) {
      JSONObject item = new JSONObject();
      putSafely(item, "timestamp", c.getLong(c.getColumnIndexOrThrow("timestamp")));
      putSafely(item, "level", c.getString(c.getColumnIndexOrThrow("level")));
      putSafely(item, "message", c.getString(c.getColumnIndexOrThrow("message")));
      logs.put(item);
    }
    c.close();
    return logs;
  }

  /**
   * Reads only the first 19 characters, the yyyy-MM-ddTHH:mm:ss part, so fractional seconds and
   * any zone suffix are dropped and the time is always read as UTC. For example, a value ending in
   * ".123+03:00" is parsed as if it ended in Z. Null input, strings shorter than 10 characters and
   * anything the format cannot parse all give 0.
   */
  public static long parseTimestamp(String value) {
    try {
      String clean = value == null ? "" : value;
      if (clean.length() >= 19) clean = clean.substring(0, 19);
      if (clean.length() < 10) return 0;
      // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
      DateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
      input.setTimeZone(TimeZone.getTimeZone("UTC"));
      return input.parse(clean).getTime();
    } catch (Exception ignored) {
      return 0;
    }
  }

  /**
   * Swallows any exception from put, so a value that JSONObject rejects is silently left out.
   */
  public static void putSafely(JSONObject object, String name, Object value) {
    try {
      object.put(name, value);
    } catch (Exception ignored) {}
  }

  /**
   * Null or blank text adds nothing. Otherwise the first JSON value in the text, whether object,
   * array or scalar, is stored, and text that fails to parse is dropped.
   */
  public static void putParsedJson(JSONObject object, String name, String raw) {
    if (raw == null || raw.trim().isEmpty()) return;
    try {
      putSafely(object, name, new JSONTokener(raw).nextValue());
    } catch (Exception ignored) {}
  }
}
