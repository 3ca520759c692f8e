/*
 * Talks to a list of API servers for the app: it keeps a bearer session (an access token, a
 * refresh token and an expiry time) in preferences, sends JSON requests, streams downloads, and
 * uploads files and avatars. Each network call walks serverCandidates(), trying the last server
 * that worked first and then the rest of SERVERS, and records the server that answered in
 * activeServer. JSON calls go through executeRequest. It refreshes the access token shortly before
 * expiry or after a 401 through refreshAccessToken. It ends the session through onSessionRejected
 * when a refresh is denied or a 403 carries a denial text. Both HTTP clients resolve host names
 * through resolveAddresses.
 */
package ru.brateria

import android.content.Context
import okhttp3.Dns
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit

internal class BrateRiaClient(context: Context) {
    private val context = context.applicationContext
    private val prefs = PreferencesMigration.getPreferences(this.context)
    /**
     * A second store, kept apart from prefs, holds the installation id, the user id and the
     * identity flag that createSession checks; clearSession leaves it untouched.
     */
    private val identityPrefs = this.context.getSharedPreferences("brateria", Context.MODE_PRIVATE)
    /**
     * refreshLock guards refreshInProgress and is the monitor that waiting refresh callers sleep
     * on.
     */
    private val refreshLock = Object()
    private var refreshInProgress = false
    /**
     * Set when the refresh endpoint answers 401 or 403, or when the session is rejected; each new
     * refresh clears it first, so it describes the latest attempt only.
     */
    @Volatile private var refreshDenied = false

    // A stored server that is not in SERVERS (for example one kept from before the setting below
    // changed the list) is not used.
    @Volatile var activeServer = prefs.getString("active_server", SERVERS[0])?.takeIf { it in SERVERS } ?: SERVERS[0]
        private set
    /**
     * An empty string means no token, and an expiry of 0 means it is unknown, which turns off the
     * early refresh in executeRequest because that check needs a positive expiry.
     */
    @Volatile private var accessToken = prefs.getString("access_token", "") ?: ""
    @Volatile private var refreshToken = prefs.getString("refresh_token", "") ?: ""
    @Volatile private var accessExpiresAt = prefs.getLong("access_expires_at", 0L)

    /**
     * Client for JSON calls: each call, including retries, is cut off after 30 seconds in total.
     */
    private val apiHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> = resolveAddresses(hostname)
        })
        .build()

    /**
     * Client for downloads and uploads: a call timeout of 0 removes the total limit, so long
     * transfers are bounded only by the 30 second read and 60 second write timeouts.
     */
    private val streamHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> = resolveAddresses(hostname)
        })
        .build()

    val currentAccessToken: String get() = accessToken

    /**
     * The stored active_server is removed as well, so a client built later starts again from
     * SERVERS[0].
     */
    fun clearSession() {
        accessToken = ""
        refreshToken = ""
        accessExpiresAt = 0L
        prefs.edit().remove("access_token").remove("refresh_token").remove("access_expires_at").remove("active_server").apply()
    }

    /**
     * A refresh token alone counts as a session.
     */
    fun hasSession(): Boolean = accessToken.isNotEmpty() || refreshToken.isNotEmpty()

    /**
     * Tries each server in turn; a network failure moves on to the next server, but an HTTP error
     * answer is thrown at once without trying the others; when every server fails, the last
     * network error is thrown.
     */
    fun downloadStream(relativePath: String): ResponseInputStream {
        var lastNetworkError: Exception? = null
        for (server in serverCandidates()) {
            try {
                val request = Request.Builder()
                    .url(server + relativePath)
                    .header("Authorization", "Bearer " + accessToken)
                    .header("User-Agent", USER_AGENT)
                    .method("GET", null)
                    .build()
                val response = streamHttp.newCall(request).execute()
                if (!response.isSuccessful) {
                    val body = readBody(response)
                    response.close()
                    throw ApiHttpException(response.code, body)
                }
                val body = response.body ?: run {
                    response.close()
                    throw IOException("empty_response")
                }
                activeServer = server
                // The response stays open here and is passed to ResponseInputStream along with its
                // stream.
                return ResponseInputStream(this, body.byteStream(), response)
            } catch (error: ApiHttpException) {
                throw error
            } catch (error: Exception) {
                lastNetworkError = error
            }
        }
        throw lastNetworkError ?: IOException("download_failed")
    }

    /**
     * Lets only one thread refresh at a time: a thread that arrives during a refresh waits on
     * refreshLock and then reports whether any access token is present, not whether its own
     * refresh succeeded; an interrupted waiter restores its interrupt flag and answers the same
     * way. The flag is cleared in finally, so waiters wake even when requestTokenRefresh throws.
     */
    fun refreshAccessToken(): Boolean {
        synchronized(refreshLock) {
            if (refreshInProgress) {
                while (refreshInProgress) {
                    try { refreshLock.wait() } catch (error: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return accessToken.isNotEmpty()
                    }
                }
                return accessToken.isNotEmpty()
            }
            refreshInProgress = true
        }
        try {
            refreshDenied = false
            if (refreshToken.isEmpty()) return false
            return requestTokenRefresh()
        } finally {
            synchronized(refreshLock) {
                refreshInProgress = false
                refreshLock.notifyAll()
            }
        }
    }

    /**
     * Posts an empty JSON object with the refresh token as the bearer to each server in turn; the
     * first 200 saves the new session and stores the server in memory and in prefs. A 401 or 403
     * only sets refreshDenied, and the remaining servers are still tried; any exception, including
     * a reply that fails to parse, moves to the next server. Returns false when no server answers
     * 200.
     */
    fun requestTokenRefresh(): Boolean {
        for (server in serverCandidates()) {
            val request = buildRequest(server, "POST", "/api/v1/session/refresh", "{}", refreshToken).build()
            try {
                apiHttp.newCall(request).execute().use { response ->
                    if (response.code == HttpURLConnection.HTTP_OK) {
                        saveSession(JSONObject(readBody(response)))
                        activeServer = server
                        prefs.edit().putString("active_server", server).apply()
                        return true
                    }
                    if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED || response.code == HttpURLConnection.HTTP_FORBIDDEN) {
                        refreshDenied = true
                    }
                }
            } catch (_: Exception) {
                // Try the next server.
            }
        }
        return false
    }

    /**
     * Runs in this order: mark the refresh as denied, wipe the tokens, store session_rejected
     * (saveSession sets it back to false), then tell the listener if one is set.
     */
    fun onSessionRejected() {
        refreshDenied = true
        clearSession()
        prefs.edit().putBoolean("session_rejected", true).apply()
        sessionListener?.onAuthRequired()
    }

    /**
     * An empty access or refresh token, or a non-positive expiry, from the helpers keeps the
     * current value, so a reply without a new refresh token keeps the old one. All three values
     * are then written back and session_rejected is cleared.
     */
    fun saveSession(data: JSONObject) {
        val newAccess = AuthJsonUtils.findNestedString(data, "access_token")
        if (newAccess.isNotEmpty()) accessToken = newAccess
        val newRefresh = AuthJsonUtils.findNestedString(data, "refresh_token")
        if (newRefresh.isNotEmpty()) refreshToken = newRefresh
        val newExpiresAt = AuthJsonUtils.findExpiresAt(data, System.currentTimeMillis())
        if (newExpiresAt > 0L) accessExpiresAt = newExpiresAt
        prefs.edit()
            .putString("access_token", accessToken)
            .putString("refresh_token", refreshToken)
            .putLong("access_expires_at", accessExpiresAt)
            .putBoolean("session_rejected", false)
            .apply()
    }

    /**
     * For a signed-in call, the token is refreshed when it expires within 15 seconds: with
     * accessExpiresAt 100_000 and the clock at 86_000, 86_000 + 15_000 = 101_000 ≥ 100_000, so a
     * refresh runs. The repeat call passes skipRefresh = true, so one request refreshes at most
     * once. A refresh that fails for other reasons, such as network errors, falls through to use
     * the current token.
     */
    fun executeRequest(method: String, relativePath: String, payload: String?, anonymous: Boolean, skipRefresh: Boolean): String {
        if (!anonymous && !skipRefresh && accessExpiresAt > 0L && System.currentTimeMillis() + 15_000L >= accessExpiresAt) {
            if (refreshAccessToken()) {
                return executeRequest(method, relativePath, payload, anonymous, true)
            }
            if (refreshDenied || refreshToken.isEmpty()) {
                // A denied refresh or a missing refresh token ends the session: the tokens are
                // cleared and the listener is told before AuthRequiredException is raised.
                onSessionRejected()
                throw AuthRequiredException()
            }
            // Otherwise continue with the current access token.
        }
        // Only network failures move on to the next server; an HTTP error answer either ends the
        // session, triggers one refresh and retry, or is thrown as it is.
        var lastNetworkError: Exception? = null
        for (server in serverCandidates()) {
            try {
                val result = requestOnServer(server, method, relativePath, payload, anonymous)
                activeServer = server
                prefs.edit().putString("active_server", server).apply()
                return result
            } catch (error: ApiHttpException) {
                if (error.status == HttpURLConnection.HTTP_FORBIDDEN) {
                    // Lowercasing with Locale.ROOT makes the marker match independent of case and
                    // of the device locale; the last marker is a word stem, so it matches any
                    // ending.
                    val body = (error.body ?: "").lowercase(Locale.ROOT)
                    if (body.contains("device_banned") || body.contains("access_denied") || body.contains("authentication_required") || body.contains("доступ запрещ")) {
                        onSessionRejected()
                        throw AuthRequiredException()
                    }
                }
                // A 401 triggers a refresh only for signed-in calls that have not been retried
                // yet, which stops the repeat call from looping.
                if (error.status == HttpURLConnection.HTTP_UNAUTHORIZED && !anonymous && !skipRefresh) {
                    if (refreshAccessToken()) {
                        return executeRequest(method, relativePath, payload, anonymous, true)
                    }
                    if (refreshDenied || refreshToken.isEmpty()) {
                        onSessionRejected()
                        throw AuthRequiredException()
                    }
                }
                throw error
            } catch (error: Exception) {
                lastNetworkError = error
            }
        }
        throw lastNetworkError ?: IOException("server_unavailable")
    }

    /**
     * Runs a signed-in call and discards the response text.
     */
    fun request(method: String, relativePath: String, payload: String?) {
        executeRequest(method, relativePath, payload, anonymous = false, skipRefresh = false)
    }

    /**
     * Makes a single attempt on one server; for an anonymous call no token is passed, so
     * buildRequest adds no Authorization header. The body is read before the status check so that
     * an error answer keeps its text in the ApiHttpException.
     */
    fun requestOnServer(
        server: String,
        method: String,
        relativePath: String,
        payload: String?,
        anonymous: Boolean
    ): String {
        val builder = buildRequest(server, method, relativePath, payload, if (anonymous) null else accessToken)
        apiHttp.newCall(builder.build()).execute().use { response ->
            val body = readBody(response)
            if (!response.isSuccessful) throw ApiHttpException(response.code, body)
            return body
        }
    }

    /**
     * Puts the preferred server first, then the other servers in list order without duplicates:
     * with SERVERS [A, B] and activeServer B, the result is [B, A].
     */
    fun serverCandidates(): Array<String> {
        val preferred = activeServer.ifEmpty { SERVERS[0] }
        val candidates = mutableListOf(preferred)
        for (server in SERVERS) if (!candidates.contains(server)) candidates.add(server)
        return candidates.toTypedArray()
    }

    /**
     * First reconciles the installation id between prefs and identityPrefs: different values
     * throw, one missing value is copied from the other, and when both are missing a new id is
     * generated and stored in both. The device secret lives only in prefs. If it is missing while
     * identityPrefs shows an earlier identity, the method throws instead of creating a new secret.
     * The synchronized blocks keep two concurrent calls from generating two values. The session
     * request is anonymous. saveSession runs before the user checks, so the tokens stay stored
     * when a check below throws.
     */
    @Throws(JSONException::class)
    fun createSession(displayName: String, inviteToken: String?): JSONObject {
        val body = JSONObject()
        val installationId = synchronized(this) {
            val id = prefs.getString("installation_id", "") ?: ""
            val sharedInstallationId = identityPrefs.getString("installation_id", "") ?: ""
            if (sharedInstallationId.isNotEmpty() && id.isNotEmpty() && sharedInstallationId != id) {
                throw IllegalStateException("device_identity_conflict")
            }
            val safeId = if (id.isNotEmpty()) id else sharedInstallationId
            if (safeId.isNotEmpty()) {
                if (id.isEmpty()) prefs.edit().putString("installation_id", safeId).apply()
                if (sharedInstallationId.isEmpty()) identityPrefs.edit().putString("installation_id", safeId).apply()
                safeId
            } else {
                val generated = DeviceIds.installationUuid(context)
                prefs.edit().putString("installation_id", generated).apply()
                identityPrefs.edit().putString("installation_id", generated).apply()
                generated
            }
        }
        body.put("installation_id", installationId)
        body.put("display_name", displayName)
        val deviceSecret = synchronized(this) {
            val existing = prefs.getString("device_secret", "") ?: ""
            if (existing.isNotEmpty()) {
                existing
            } else {
                val hasSharedIdentity =
                    (identityPrefs.getString("user_id", "") ?: "").isNotEmpty() ||
                        identityPrefs.getBoolean("identity_initialized", false)
                if (hasSharedIdentity) throw IllegalStateException("device_identity_lost")
                val generated = DeviceIds.deviceSecret(context)
                prefs.edit().putString("device_secret", generated).apply()
                generated
            }
        }
        body.put("device_secret", deviceSecret)
        if (inviteToken != null && inviteToken.trim().isNotEmpty()) {
            body.put("invite_token", inviteToken.trim())
        }
        val created = JSONObject(executeRequest("POST", "/api/v1/session", body.toString(), anonymous = true, skipRefresh = false))
        saveSession(created)
        val user = created.optJSONObject("user") ?: throw IllegalStateException("session_user_missing")
        val previous = identityPrefs.getString("user_id", "") ?: ""
        val current = user.optString("id", "")
        if (previous.isNotEmpty() && current.isNotEmpty() && previous != current) throw IllegalStateException("user_identity_changed")
        identityPrefs.edit().putBoolean("identity_initialized", true).apply()
        return user
    }

    /**
     * Sends one multipart form part whose field name and file name are both the cleaned file name;
     * a new UploadRequestBody is built for each server attempt. A failure on a server is recorded
     * and the next server is tried, and the last failure is thrown once all have failed.
     */
    fun uploadFile(
        groupId: String,
        input: ByteArrayInputStream,
        fileName: String,
        contentType: String?,
        size: Long,
        progress: UploadProgressListener
    ): JSONObject {
        // A null or blank content type falls back to application/octet-stream; any other value is
        // parsed as given.
        val mimeType = (if (contentType == null || contentType.trim().isEmpty()) "application/octet-stream" else contentType)
            .toMediaType()
        var lastNetworkError: Exception? = null
        for (server in serverCandidates()) {
            val body = UploadRequestBody(this, mimeType, size, input, progress)
            val safeName = sanitizeFileName(fileName)
            val multipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(safeName, safeName, body)
                .build()
            val request = Request.Builder()
                .url(server + "/api/v1/groups/" + groupId + "/uploads")
                .header("Authorization", "Bearer " + accessToken)
                .header("User-Agent", USER_AGENT)
                .post(multipart)
                .build()
            try {
                streamHttp.newCall(request).execute().use { response ->
                    val text = readBody(response)
                    if (!response.isSuccessful) throw ApiHttpException(response.code, text)
                    activeServer = server
                    return JSONObject(text)
                }
            } catch (error: Exception) {
                lastNetworkError = error
            }
        }
        throw lastNetworkError ?: IOException("upload_failed")
    }

    /**
     * Empty input is rejected before any network call; every server gets the same JPEG bytes under
     * the field and file name avatar.jpg.
     */
    fun uploadAvatar(bytes: ByteArray): JSONObject {
        if (bytes.isEmpty()) throw IOException("avatar_empty")
        var lastError: Exception? = null
        for (server in serverCandidates()) {
            val filename = sanitizeFileName("avatar.jpg")
            val mediaType = "image/jpeg".toMediaType()
            val multipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(filename, filename, bytes.toRequestBody(mediaType, 0, bytes.size))
                .build()
            val request = Request.Builder()
                .url(server + "/api/v1/me/avatar")
                .header("Authorization", "Bearer " + accessToken)
                .header("User-Agent", USER_AGENT)
                .post(multipart)
                .build()
            try {
                streamHttp.newCall(request).execute().use { response ->
                    val text = readBody(response)
                    if (!response.isSuccessful) throw ApiHttpException(response.code, text)
                    activeServer = server
                    return JSONObject(text)
                }
            } catch (error: Exception) {
                lastError = error
            }
        }
        throw lastError ?: IOException("avatar_upload_failed")
    }

    /**
     * The user id is placed into the path as it is.
     */
    fun downloadAvatar(userId: String): ResponseInputStream = downloadStream("/api/v1/users/$userId/avatar")

    companion object {
        /**
         * The system property brateria.servers (comma-separated base URLs, for example
         * http://127.0.0.1:8080) replaces this list; unset, the built-in servers are used.
         */
        private val SERVERS: Array<String>
            get() = System.getProperty("brateria.servers")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?.toTypedArray()?.takeIf { it.isNotEmpty() } ?: arrayOf(
            "https://api-primary.example",
            "https://api-mirror.example"
        )
        const val VERSION_NAME = "0.9.19"
        const val USER_AGENT = "BrateRiaRu-Android/" + VERSION_NAME
        // Four bytes, so getByAddress builds an IPv4 address from them.
        private val SERVER_ADDRESS = byteArrayOf(185.toByte(), 112.toByte(), 140.toByte(), 13.toByte())
        // Kept in the companion object, so a single listener is shared by every client instance.
        @Volatile private var sessionListener: SessionExpiredListener? = null

        // Only the two built-in host names are pinned; hosts from brateria.servers go through the
        // normal system lookup. A NullPointerException from the lookup is rethrown as
        // UnknownHostException, the failure type OkHttp's Dns interface uses, with the original
        // error kept as its cause.
        @Throws(UnknownHostException::class)
        fun resolveAddresses(hostname: String): List<InetAddress> {
            // Known server hosts resolve to a fixed address without a DNS lookup.
            val useFallback = hostname.equals("api-primary.example", ignoreCase = true) ||
                hostname.equals("api-mirror.example", ignoreCase = true)
            if (useFallback) return listOf(InetAddress.getByAddress(SERVER_ADDRESS))
            return try {
                InetAddress.getAllByName(hostname).toList()
            } catch (error: NullPointerException) {
                val unknownHost = UnknownHostException("Broken system behaviour for dns lookup of " + hostname)
                unknownHost.initCause(error)
                throw unknownHost
            }
        }

        @JvmStatic
        fun setSessionListener(listener: SessionExpiredListener?) {
            sessionListener = listener
        }

        // A null payload builds a request without a body, as GET needs; any payload is sent as
        // UTF-8 JSON. A null or empty token adds no Authorization header, so a call made with an
        // empty access token goes out unauthenticated.
        fun buildRequest(
            server: String,
            method: String,
            relativePath: String,
            payload: String?,
            bearerToken: String?
        ): Request.Builder {
            val builder = Request.Builder().url(server + relativePath)
            builder.method(
                method,
                payload?.toRequestBody("application/json; charset=utf-8".toMediaType())
            )
            builder.header("Accept", "application/json")
            builder.header("User-Agent", USER_AGENT)
            if (bearerToken != null && bearerToken.isNotEmpty()) {
                builder.header("Authorization", "Bearer $bearerToken")
            }
            return builder
        }

        // Gives an empty string when there is no body; string() consumes the body, so it can be
        // read only once per response.
        @Throws(IOException::class)
        fun readBody(response: Response): String = response.body?.string() ?: ""

        // Returns null for null, blank or literal null text, for text that fails to parse, and for
        // JSON that is not an object: "[1]" gives null, while " {\"a\":1} " is trimmed and parsed
        // to an object.
        @JvmStatic
        fun parseJsonObject(text: String?): JSONObject? {
            val trimmed = text?.trim() ?: return null
            if (trimmed.isEmpty() || "null" == trimmed) return null
            try {
                val parsed = JSONTokener(trimmed).nextValue()
                if (parsed is JSONObject) return parsed
            } catch (_: Exception) {
                return null
            }
            return null
        }

        // Replaces double quotes, carriage returns and line feeds with underscores, because the
        // name ends up inside the quoted multipart header; "a\"b.txt" becomes "a_b.txt", and null
        // or empty input becomes "file".
        fun sanitizeFileName(name: String?): String {
            val safe = (name ?: "").replace("\"", "_").replace("\r", "_").replace("\n", "_")
            return if (safe.isEmpty()) "file" else safe
        }
    }
}
