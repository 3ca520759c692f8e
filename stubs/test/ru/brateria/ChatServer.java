// Stand-in for the BrateRia chat server (REST + WebSocket, see README "Stand-ins"), which cannot
// be had here: an in-memory server built on OkHttp's MockWebServer (a Dispatcher and its WebSocket
// upgrade) on 127.0.0.1. It keeps sessions with expiring access tokens and refresh tokens, users
// and avatars, groups with members and invites, messages, reactions, read receipts, uploads,
// presence, calls, push tokens and app releases, and pushes events to each group's sockets.
// Run alone: see README; tests start it in-process with new ChatServer().start(0).
package ru.brateria;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatServer extends Dispatcher {
    public final MockWebServer web = new MockWebServer();
    /** Lifetime of new access tokens (expires_in). */
    public long accessTtlSeconds = 3600;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, int[]> invites = new HashMap<>();
    private final Map<String, String> inviteGroups = new HashMap<>();
    private final Map<String, List<WebSocket>> sockets = new HashMap<>();
    private final java.util.Set<String> banned = new java.util.HashSet<>();
    private JSONObject release;
    private byte[] releaseFile;
    private int nextId;

    static final class User {
        String id, name, installation, secret, avatarId = "", pushToken = "";
        byte[] avatar;
        long seenAt;
    }

    static final class Session {
        User user;
        String access, refresh;
        long expiresAt;
    }

    static final class Group {
        String id, name;
        int maxMembers = 100;
        final List<User> members = new ArrayList<>();
        final Map<String, Long> readSeq = new HashMap<>();
        final List<JSONObject> messages = new ArrayList<>();
        final Map<String, Object[]> uploads = new HashMap<>();
        JSONObject call;
        final Map<String, Long> beats = new HashMap<>();
    }

    public static void main(String[] args) throws Exception {
        ChatServer server = new ChatServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        String group = server.createGroup("Общий чат");
        System.out.println("Chat server stand-in on " + server.url() + " (start the app with -Dbrateria.servers=" + server.url() + ")");
        System.out.println("Group \"Общий чат\", invite token: " + server.createInvite(group, 100));
        new CountDownLatch(1).await();
    }

    public ChatServer start(int port) throws IOException {
        web.setDispatcher(this);
        web.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + web.getPort();
    }

    public void stop() throws IOException {
        web.shutdown();
    }

    public synchronized String createGroup(String name) {
        Group group = new Group();
        group.id = id("g");
        group.name = name;
        groups.put(group.id, group);
        return group.id;
    }

    /** An invite token that lets the given number of new members join the group. */
    public synchronized String createInvite(String groupId, int uses) {
        String token = UUID.randomUUID().toString().replace("-", "");
        invites.put(token, new int[] { uses });
        inviteGroups.put(token, groupId);
        return token;
    }

    /** Access tokens issued so far stop working (as if they expired); refresh still works. */
    public synchronized void expireAccessTokens() {
        for (Session session : sessions.values()) session.expiresAt = 0;
    }

    /** Every session is revoked, so requests and refreshes are denied. */
    public synchronized void revokeSessions() {
        sessions.clear();
    }

    /** The user's device is banned: its requests and new sessions get 403 device_banned. */
    public synchronized void ban(String userId) {
        banned.add(userId);
    }

    /** Publishes a release that /downloads/version.json then names. */
    public synchronized void publishRelease(int versionCode, String versionName, String notes, byte[] file) throws Exception {
        releaseFile = file;
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        StringBuilder sha = new StringBuilder();
        for (byte b : digest.digest(file)) sha.append(String.format("%02x", b));
        release = obj("version_code", versionCode, "version_name", versionName, "release_notes", notes,
                "download_url", "/downloads/brateria-" + versionName + ".apk", "sha256", sha.toString());
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            String method = request.getMethod();
            String path = url.encodedPath();
            if (path.equals("/health.html")) return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body>ok</body></html>");
            if (path.equals("/downloads/version.json")) return release == null ? error(404, "not_found") : json(200, release);
            if (release != null && path.equals(release.optString("download_url"))) return bytes(releaseFile, "application/vnd.android.package-archive");
            if (!path.startsWith("/api/v1/")) return error(404, "not_found");
            List<String> p = url.pathSegments().subList(2, url.pathSize());
            String route = method + " " + String.join("/", p);
            if (route.equals("POST session")) return createSession(body(request));
            if (route.equals("POST session/refresh")) return refresh(bearer(request));
            Session session = sessions.get(bearer(request));
            if (session == null || session.expiresAt < System.currentTimeMillis()) return error(401, "authentication_required");
            User me = session.user;
            if (banned.contains(me.id)) return error(403, "device_banned");
            if (route.equals("POST session/logout")) {
                sessions.remove(session.access);
                sessions.remove(session.refresh);
                return json(200, new JSONObject());
            }
            if (route.equals("GET me")) return json(200, userJson(me));
            if (route.equals("PATCH me")) {
                String name = body(request).optString("display_name", "").trim();
                if (name.isEmpty()) return error(400, "display_name_required");
                me.name = name;
                profileChanged(me);
                return json(200, userJson(me));
            }
            if (p.get(0).equals("me") && p.size() == 2 && p.get(1).equals("avatar")) {
                if (method.equals("GET")) return me.avatar == null ? error(404, "not_found") : bytes(me.avatar, "image/jpeg");
                if (method.equals("DELETE")) {
                    me.avatar = null;
                    me.avatarId = "";
                } else {
                    me.avatar = (byte[]) readUpload(request)[2];
                    me.avatarId = id("a");
                }
                profileChanged(me);
                return json(200, obj("avatar_id", me.avatarId, "user", userJson(me)));
            }
            if (method.equals("GET") && p.size() == 3 && p.get(0).equals("users") && p.get(2).equals("avatar")) {
                User user = users.get(p.get(1));
                return user == null || user.avatar == null ? error(404, "not_found") : bytes(user.avatar, "image/jpeg");
            }
            if (route.equals("POST presence/heartbeat")) {
                boolean wasOnline = online(me);
                me.seenAt = System.currentTimeMillis();
                if (!wasOnline) for (Group group : groupsOf(me)) broadcast(group, obj("type", "presence.updated", "group_id", group.id, "user_id", me.id, "online", true));
                return json(200, obj("online", true));
            }
            if (route.equals("GET push/config")) return json(200, obj("enabled", true, "project_id", "brateria-local", "app_id", "1:0:android:local", "api_key", "local-key", "sender_id", "0"));
            if (route.equals("POST push/token")) {
                me.pushToken = body(request).optString("token", "");
                return json(200, new JSONObject());
            }
            if (route.equals("GET ws")) return openSocket(me, url.queryParameter("group_id"));
            if (route.equals("GET groups")) {
                JSONArray list = new JSONArray();
                for (Group group : groupsOf(me)) list.put(groupJson(group, me));
                return json(200, list);
            }
            if (route.equals("POST groups/join")) {
                String token = body(request).optString("token", "");
                String refused = join(me, token);
                return refused != null ? error(403, refused) : json(200, groupJson(groups.get(inviteGroups.get(token)), me));
            }
            if (!p.get(0).equals("groups") || p.size() < 3) return error(404, "not_found");
            Group group = groups.get(p.get(1));
            if (group == null) return error(404, "group_not_found");
            if (!group.members.contains(me)) return error(403, "group_membership_required");
            return groupRoute(request, method, p.subList(2, p.size()), group, me);
        } catch (Exception e) {
            return error(400, "bad_request: " + e.getMessage());
        }
    }

    private MockResponse groupRoute(RecordedRequest request, String method, List<String> p, Group group, User me) throws Exception {
        String route = method + " " + String.join("/", p);
        if (route.equals("GET members")) {
            JSONArray list = new JSONArray();
            for (User user : group.members) {
                list.put(obj("user_id", user.id, "name", user.name, "avatar_id", user.avatarId, "online", online(user),
                        "presence_status", online(user) ? "online" : "offline", "in_call", inCall(group, user.id)));
            }
            return json(200, list);
        }
        if (route.equals("POST read")) {
            long seq = Math.min(body(request).optLong("group_seq", 0), group.messages.size());
            group.readSeq.put(me.id, Math.max(seq, group.readSeq.getOrDefault(me.id, 0L)));
            broadcast(group, obj("type", "read.updated", "group_id", group.id, "user_id", me.id, "group_seq", group.readSeq.get(me.id), "member_count", group.members.size()));
            return json(200, obj("group_seq", group.readSeq.get(me.id)));
        }
        if (route.equals("POST uploads")) {
            Object[] upload = readUpload(request);
            String uploadId = id("f");
            group.uploads.put(uploadId, upload);
            return json(200, obj("id", uploadId, "name", upload[0], "content_type", upload[1], "size", ((byte[]) upload[2]).length));
        }
        if (method.equals("GET") && p.size() == 2 && p.get(0).equals("uploads")) {
            Object[] upload = group.uploads.get(p.get(1));
            return upload == null ? error(404, "not_found") : bytes((byte[]) upload[2], (String) upload[1]);
        }
        if (route.equals("GET messages")) {
            long since = Long.parseLong(orDefault(request.getRequestUrl().queryParameter("since"), "0"));
            int limit = Integer.parseInt(orDefault(request.getRequestUrl().queryParameter("limit"), "500"));
            JSONArray list = new JSONArray();
            for (JSONObject message : group.messages) {
                if (message.getLong("group_seq") > since && list.length() < limit) list.put(messageJson(group, message));
            }
            return json(200, list);
        }
        if (route.equals("POST messages")) return postMessage(group, me, body(request));
        if (p.get(0).equals("messages") && p.size() >= 2) {
            JSONObject message = null;
            for (JSONObject m : group.messages) if (m.getString("id").equals(p.get(1))) message = m;
            if (message == null) return error(404, "message_not_found");
            if (p.size() == 3 && p.get(2).equals("reactions") && method.equals("POST")) return react(group, message, me, body(request).optString("emoji", ""));
            if (!message.getString("user_id").equals(me.id)) return error(403, "not_author");
            if (method.equals("PATCH")) {
                message.put("text", body(request).optString("text", ""));
                message.put("edited_at", Instant.now().toString());
            } else if (method.equals("DELETE")) {
                message.put("is_hidden", true).put("text", "[удалено]").put("attachments", new JSONArray());
            } else {
                return error(404, "not_found");
            }
            JSONObject out = messageJson(group, message);
            broadcast(group, obj("type", method.equals("PATCH") ? "message.updated" : "message.deleted", "group_id", group.id, "message", out));
            return json(200, out);
        }
        if (p.get(0).equals("calls")) return callRoute(request, method, p, group, me);
        return error(404, "not_found");
    }

    private MockResponse callRoute(RecordedRequest request, String method, List<String> p, Group group, User me) throws Exception {
        sweepCall(group);
        if (p.size() == 1 && method.equals("GET")) return json(200, obj("call", group.call == null ? JSONObject.NULL : group.call));
        if (p.size() == 1 && method.equals("POST")) {
            if (group.call == null) {
                JSONArray participants = new JSONArray();
                JSONArray invited = new JSONArray();
                for (User user : group.members) {
                    participants.put(obj("user_id", user.id, "name", user.name, "status", user == me ? "joined" : "invited"));
                    if (user != me) invited.put(user.id);
                }
                group.call = obj("id", id("c"), "group_id", group.id, "status", "active", "initiator_id", me.id,
                        "participants", participants, "invited_user_ids", invited);
                group.beats.clear();
                group.beats.put(me.id, System.currentTimeMillis());
                callEvent(group, "call.started", participant(group, me.id));
            }
            return json(200, obj("call", group.call));
        }
        if (p.size() != 3 || !method.equals("POST")) return error(404, "not_found");
        String action = p.get(2);
        if (group.call == null || !group.call.getString("id").equals(p.get(1))) {
            return action.equals("heartbeat") ? json(200, obj("call", obj("id", p.get(1), "status", "ended"))) : error(404, "call_not_found");
        }
        JSONObject participant = participant(group, me.id);
        if (action.equals("heartbeat")) {
            group.beats.put(me.id, System.currentTimeMillis());
            participant.put("connection_status", body(request).optString("connection_status", ""));
            return json(200, obj("call", group.call, "participants", group.call.getJSONArray("participants")));
        }
        if (action.equals("join")) {
            participant.put("status", "joined").remove("leave_reason");
            group.beats.put(me.id, System.currentTimeMillis());
            callEvent(group, "call.join", participant);
            String host = url().replaceFirst("^http", "ws");
            return json(200, obj("call", group.call, "livekit_url", host + "/livekit", "livekit_token", livekitToken(me, p.get(1))));
        }
        if (!action.equals("leave") && !action.equals("decline")) return error(404, "not_found");
        participant.put("status", action.equals("leave") ? "left" : "declined");
        group.beats.remove(me.id);
        callEvent(group, "call.participant.updated", participant);
        endCallIfEmpty(group);
        return json(200, obj("call", group.call == null ? obj("id", p.get(1), "status", "ended") : group.call));
    }

    /** A media-server token shaped like LiveKit's: a JWT naming the user (sub, name) and the call's room. */
    private static String livekitToken(User user, String room) {
        java.util.Base64.Encoder base64 = java.util.Base64.getUrlEncoder().withoutPadding();
        String claims = obj("sub", user.id, "name", user.name, "video", obj("room", room, "roomJoin", true)).toString();
        // The third part is a random UUID, not the HMAC-SHA256 signature over the first two parts
        // that an HS256 JWT carries, and the claims have no iss (API key) or exp. A LiveKit
        // server, which checks a token's signature against the secret of the key named in iss,
        // would refuse this one.
        return base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes()) + "."
                + base64.encodeToString(claims.getBytes(java.nio.charset.StandardCharsets.UTF_8)) + "." + UUID.randomUUID();
    }

    /** Participants whose heartbeat stopped for 30 s are marked left with reason "timeout". */
    private void sweepCall(Group group) throws Exception {
        if (group.call == null) return;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> beat : new ArrayList<>(group.beats.entrySet())) {
            if (now - beat.getValue() < 30_000) continue;
            group.beats.remove(beat.getKey());
            JSONObject participant = participant(group, beat.getKey()).put("status", "left").put("leave_reason", "timeout");
            callEvent(group, "call.participant.updated", participant);
        }
        endCallIfEmpty(group);
    }

    private void endCallIfEmpty(Group group) throws Exception {
        if (group.call == null) return;
        JSONArray participants = group.call.getJSONArray("participants");
        for (int i = 0; i < participants.length(); i++) {
            String status = participants.getJSONObject(i).optString("status");
            if (status.equals("joined")) return;
        }
        group.call.put("status", "ended");
        callEvent(group, "call.ended", null);
        group.call = null;
    }

    private JSONObject participant(Group group, String userId) {
        JSONArray participants = group.call == null ? new JSONArray() : group.call.optJSONArray("participants");
        for (int i = 0; i < participants.length(); i++) {
            if (participants.optJSONObject(i).optString("user_id").equals(userId)) return participants.optJSONObject(i);
        }
        JSONObject added = obj("user_id", userId, "name", users.get(userId).name, "status", "invited");
        if (group.call != null) participants.put(added);
        return added;
    }

    private boolean inCall(Group group, String userId) {
        JSONArray participants = group.call == null ? new JSONArray() : group.call.optJSONArray("participants");
        for (int i = 0; i < participants.length(); i++) {
            JSONObject participant = participants.optJSONObject(i);
            if (participant.optString("user_id").equals(userId)) return "joined".equals(participant.optString("status"));
        }
        return false;
    }

    private void callEvent(Group group, String type, JSONObject participant) {
        JSONObject event = obj("type", type, "group_id", group.id, "call", group.call, "call_id", group.call.optString("id"),
                "participants", group.call.optJSONArray("participants"), "invited_user_ids", group.call.optJSONArray("invited_user_ids"));
        if (participant != null) put(event, "participant", participant);
        broadcast(group, event);
    }

    private MockResponse createSession(JSONObject body) {
        String name = body.optString("display_name", "").trim();
        String installation = body.optString("installation_id", "");
        String secret = body.optString("device_secret", "");
        String invite = body.optString("invite_token", "");
        if (name.isEmpty()) return error(400, "display_name_required");
        if (installation.isEmpty() || secret.isEmpty()) return error(400, "installation_required");
        User user = null;
        for (User known : users.values()) if (known.installation.equals(installation)) user = known;
        if (user != null && !user.secret.equals(secret)) return error(403, "device_secret_invalid");
        if (user != null && banned.contains(user.id)) return error(403, "device_banned");
        // A new device signs up only with an invite; a known one signs in again without.
        if (user == null && invite.isEmpty()) return error(403, "invite_required");
        String refused = invite.isEmpty() ? null : join(user, invite);
        if (refused != null) return error(403, refused);
        if (user == null) {
            user = new User();
            user.id = id("u");
            user.installation = installation;
            user.secret = secret;
            users.put(user.id, user);
        }
        user.name = name;
        if (!invite.isEmpty()) join(user, invite);
        JSONObject tokens = issue(user);
        put(tokens, "user", userJson(user));
        return json(200, tokens);
    }

    private MockResponse refresh(String refreshToken) {
        Session session = sessions.get(refreshToken);
        if (session == null || !refreshToken.equals(session.refresh)) return error(401, "refresh_denied");
        sessions.remove(session.access);
        sessions.remove(session.refresh);
        return json(200, issue(session.user));
    }

    private JSONObject issue(User user) {
        Session session = new Session();
        session.user = user;
        session.access = "at." + UUID.randomUUID();
        session.refresh = "rt." + UUID.randomUUID();
        session.expiresAt = System.currentTimeMillis() + accessTtlSeconds * 1000;
        sessions.put(session.access, session);
        sessions.put(session.refresh, session);
        return obj("access_token", session.access, "refresh_token", session.refresh, "expires_in", accessTtlSeconds);
    }

    /** Joins the user to the invite's group; null on success, else the error code. A null user only checks. */
    private String join(User user, String token) {
        int[] uses = invites.get(token);
        Group group = groups.get(inviteGroups.get(token));
        if (uses == null || group == null) return "invite_invalid_or_exhausted";
        if (user != null && group.members.contains(user)) return null;
        if (uses[0] <= 0) return "invite_invalid_or_exhausted";
        if (group.members.size() >= group.maxMembers) return "group_full";
        if (user == null) return null;
        uses[0]--;
        group.members.add(user);
        broadcast(group, obj("type", "presence.updated", "group_id", group.id, "user_id", user.id, "online", online(user)));
        return null;
    }

    private MockResponse postMessage(Group group, User me, JSONObject body) throws Exception {
        String clientId = body.optString("client_message_id", "");
        for (JSONObject m : group.messages) {
            if (!clientId.isEmpty() && clientId.equals(m.optString("client_message_id")) && m.getString("user_id").equals(me.id)) {
                return json(409, obj("error", "client_message_id_exists", "message", messageJson(group, m)));
            }
        }
        JSONArray attachments = new JSONArray();
        JSONArray ids = body.optJSONArray("attachment_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Object[] upload = group.uploads.get(ids.optString(i));
            if (upload == null) return error(400, "attachment_not_found");
            attachments.put(obj("id", ids.optString(i), "name", upload[0], "content_type", upload[1], "size", ((byte[]) upload[2]).length));
        }
        String text = body.optString("text", "");
        if (text.trim().isEmpty() && attachments.length() == 0) return error(400, "message_empty");
        JSONObject message = obj("id", id("m"), "group_id", group.id, "user_id", me.id, "client_message_id", clientId, "text", text,
                "group_seq", group.messages.size() + 1, "created_at", Instant.now().toString(), "is_hidden", false,
                "attachments", attachments, "reply_to_id", body.optString("reply_to_id", ""), "reactions", new JSONArray());
        group.messages.add(message);
        group.readSeq.put(me.id, (long) group.messages.size());
        JSONObject out = messageJson(group, message);
        broadcast(group, obj("type", "message.created", "group_id", group.id, "message", out));
        return json(200, out);
    }

    private MockResponse react(Group group, JSONObject message, User me, String emoji) throws Exception {
        if (emoji.isEmpty()) return error(400, "emoji_required");
        JSONArray reactions = message.getJSONArray("reactions");
        JSONArray next = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < reactions.length(); i++) {
            JSONObject r = reactions.getJSONObject(i);
            if (r.getString("user_id").equals(me.id) && r.getString("emoji").equals(emoji)) removed = true;
            else next.put(r);
        }
        if (!removed) next.put(obj("user_id", me.id, "emoji", emoji));
        message.put("reactions", next);
        JSONObject payload = obj("message_id", message.getString("id"), "reactions", next, "reaction_counts", reactionCounts(next));
        broadcast(group, obj("type", "reaction.updated", "group_id", group.id, "payload", payload));
        return json(200, payload);
    }

    private MockResponse openSocket(User me, String groupId) {
        Group group = groups.get(groupId == null ? "" : groupId);
        if (group == null) return error(404, "group_not_found");
        if (!group.members.contains(me)) return error(403, "group_membership_required");
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                synchronized (ChatServer.this) {
                    sockets.computeIfAbsent(group.id, k -> new ArrayList<>()).add(socket);
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                synchronized (ChatServer.this) {
                    sockets.getOrDefault(group.id, new ArrayList<>()).remove(socket);
                }
            }

            @Override
            public void onFailure(WebSocket socket, Throwable error, Response response) {
                onClosed(socket, 1006, "");
            }
        });
    }

    private void broadcast(Group group, JSONObject event) {
        for (WebSocket socket : sockets.getOrDefault(group.id, new ArrayList<>())) socket.send(event.toString());
    }

    private void profileChanged(User user) {
        for (Group group : groupsOf(user)) broadcast(group, obj("type", "profile.updated", "group_id", group.id, "user", userJson(user)));
    }

    private JSONObject messageJson(Group group, JSONObject message) throws Exception {
        JSONObject out = new JSONObject(message.toString());
        String author = message.getString("user_id");
        User user = users.get(author);
        long seq = message.getLong("group_seq");
        JSONArray receipts = new JSONArray();
        for (User member : group.members) {
            long read = group.readSeq.getOrDefault(member.id, 0L);
            if (!member.id.equals(author) && read >= seq) receipts.put(obj("user_id", member.id, "group_seq", read));
        }
        int others = group.members.size() - 1;
        out.put("author_name", user.name).put("author_avatar_id", user.avatarId).put("member_count", group.members.size())
                .put("read_receipts", receipts).put("reaction_counts", reactionCounts(message.getJSONArray("reactions")))
                .put("read_state", receipts.length() == 0 ? "delivered" : receipts.length() >= others ? "read_by_all" : "read");
        for (JSONObject m : group.messages) {
            if (m.getString("id").equals(message.optString("reply_to_id"))) {
                out.put("reply_preview", obj("id", m.getString("id"), "text", m.getString("text"), "author_name", users.get(m.getString("user_id")).name));
            }
        }
        return out;
    }

    private JSONObject groupJson(Group group, User viewer) {
        long read = group.readSeq.getOrDefault(viewer.id, 0L);
        int unread = 0;
        JSONObject last = null;
        for (JSONObject m : group.messages) {
            if (m.optLong("group_seq") > read && !m.optString("user_id").equals(viewer.id) && !m.optBoolean("is_hidden")) unread++;
            last = obj("text", m.optString("text"), "created_at", m.optString("created_at"), "author_name", users.get(m.optString("user_id")).name,
                    "attachments", m.optJSONArray("attachments"));
        }
        // A group without messages has no last_message key (put with null leaves it out).
        return obj("id", group.id, "name", group.name, "unread_count", unread, "read_seq", read,
                "active_call_id", group.call == null ? "" : group.call.optString("id"), "last_message", last);
    }

    private List<Group> groupsOf(User user) {
        List<Group> result = new ArrayList<>();
        for (Group group : groups.values()) if (group.members.contains(user)) result.add(group);
        return result;
    }

    private static JSONObject reactionCounts(JSONArray reactions) {
        JSONObject counts = new JSONObject();
        for (int i = 0; i < reactions.length(); i++) {
            String emoji = reactions.optJSONObject(i).optString("emoji");
            put(counts, emoji, counts.optInt(emoji, 0) + 1);
        }
        return counts;
    }

    private static JSONObject userJson(User user) {
        return obj("id", user.id, "display_name", user.name, "avatar_id", user.avatarId);
    }

    private static boolean online(User user) {
        return System.currentTimeMillis() - user.seenAt < 60_000;
    }

    /** The single multipart part: file name, content type and bytes. */
    private static Object[] readUpload(RecordedRequest request) throws IOException {
        String boundary = MediaType.parse(request.getHeader("Content-Type")).parameter("boundary");
        try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
            MultipartReader.Part part = reader.nextPart();
            if (part == null) throw new IOException("no_file");
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(orDefault(part.headers().get("Content-Disposition"), ""));
            return new Object[] { name.find() ? name.group(1) : "file", orDefault(part.headers().get("Content-Type"), "application/octet-stream"), part.body().readByteArray() };
        }
    }

    private static JSONObject body(RecordedRequest request) throws Exception {
        String text = request.getBody().readUtf8();
        return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static String bearer(RecordedRequest request) {
        String header = orDefault(request.getHeader("Authorization"), "");
        return header.startsWith("Bearer ") ? header.substring(7).trim() : "";
    }

    private synchronized String id(String prefix) {
        return prefix + (++nextId);
    }

    private static String orDefault(String value, String fallback) {
        return value == null ? fallback : value;
    }

    static JSONObject obj(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) put(object, (String) pairs[i], pairs[i + 1]);
        return object;
    }

    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (Exception ignored) {
        }
    }

    private static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static MockResponse error(int code, String error) {
        return json(code, obj("error", error));
    }

    private static MockResponse bytes(byte[] data, String type) {
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(data));
    }
}
