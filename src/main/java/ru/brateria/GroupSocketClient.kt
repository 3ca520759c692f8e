/*
 * Keeps one WebSocket per group open and reconnects it after failures, with reconnects scheduled
 * on the main thread's Looper. Each connect() increases generation and passes the new value to
 * SocketEventListener. Callbacks from a replaced or closed socket therefore carry an old number,
 * and scheduleReconnect ignores them. failedGeneration lets one socket's failure schedule at most
 * one reconnect. close() is final: it sets closed, increases generation and drops all pending
 * posts.
 */
package ru.brateria

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import java.util.concurrent.TimeUnit

internal class GroupSocketClient(
    private val server: String,
    private val groupId: String,
    private val client: BrateRiaClient,
    val listener: GroupSocketListener
) {
    val main = Handler(Looper.getMainLooper())
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()
    private var socket: WebSocket? = null
    var closed = false
        private set
    var generation = 0
        private set
    var attempts = 0
    private var failedGeneration = -1

    private val reconnect = Runnable { connect() }

    /**
     * A 401 that a token refresh fixes reconnects at once; refreshAccessToken blocks the calling
     * thread. Otherwise the delay grows with each failure: attempts 1, 2 and 3 give 1, 2 and 3
     * seconds, up to a cap of 8 seconds. This class never resets attempts.
     */
    fun scheduleReconnect(failedGeneration: Int, response: Response?) {
        if (failedGeneration == generation && !closed && this.failedGeneration != failedGeneration) {
            this.failedGeneration = failedGeneration
            if (response != null && response.code == 401 && client.refreshAccessToken()) {
                main.post { connect() }
            } else if (!closed) {
                // Back off by one second per attempt, up to eight seconds.
                attempts = minOf(attempts + 1, 8)
                val delay = minOf(attempts * 1000L, 8000L)
                main.removeCallbacks(reconnect)
                main.postDelayed(reconnect, delay)
            }
        }
    }

    fun connect() {
        if (closed) return
        main.removeCallbacks(reconnect)
        val currentGeneration = ++generation
        val oldSocket = socket
        socket = null
        oldSocket?.cancel()
        // Only an https prefix becomes wss; the group id is added to the query as it is.
        val wsUrl = server.replaceFirst(Regex("^https://"), "wss://") + "/api/v1/ws?group_id=" + groupId
        val request = Request.Builder()
            .url(wsUrl)
            .header("Authorization", "Bearer " + client.currentAccessToken)
            .header("User-Agent", BrateRiaClient.USER_AGENT)
            .build()
        socket = http.newWebSocket(request, SocketEventListener(this, currentGeneration))
    }

    fun close() {
        closed = true
        generation++
        main.removeCallbacksAndMessages(null)
        socket?.close(1000, "client closed")
    }
}
