package com.renriro.app.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Single persistent WebSocket to the server.
 * JSON text = signaling / media, binary frames = audio bytes.
 */
class WebSocketClient {

    companion object {
        private const val TAG = "WebSocketClient"
        /**
         * Milliseconds waited before each reconnect attempt, so 3 s.
         */
        private const val RECONNECT_DELAY = 3000L
    }

    enum class State { DISCONNECTED, CONNECTING, CONNECTED }

    private val gson = Gson()
    /**
     * Pings every 15 s let a dead link surface through onFailure, and a read timeout of 0 disables
     * the timeout so an idle socket is not dropped between messages.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    private var ws: WebSocket? = null
    private var url = ""
    private var shouldReconnect = false
    /**
     * Incremented by each doConnect; each listener captures its own value, so only the newest
     * socket's open, close and failure callbacks change state or schedule reconnects.
     */
    @Volatile private var generation = 0
    /**
     * SupervisorJob stops one failed reconnect coroutine from cancelling the scope; destroy
     * cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _state = MutableStateFlow(State.DISCONNECTED)
    val state: StateFlow<State> = _state.asStateFlow()

    // Parsed JSON text messages from server
    private val _jsonMessages = MutableSharedFlow<JsonObject>(extraBufferCapacity = 128)
    /**
     * tryEmit never suspends: up to 128 messages wait for slow collectors, further ones are
     * dropped, and with no collector emissions are discarded.
     */
    val jsonMessages: SharedFlow<JsonObject> = _jsonMessages.asSharedFlow()

    // Raw audio frames from server
    private val _audioFrames = MutableSharedFlow<ByteArray>(extraBufferCapacity = 256)
    /**
     * Uses the same non-suspending pattern, with room for 256 frames.
     */
    val audioFrames: SharedFlow<ByteArray> = _audioFrames.asSharedFlow()

    fun connect(host: String, port: Int) {
        url = "ws://$host:$port/ws"
        shouldReconnect = true
        _state.value = State.CONNECTING
        doConnect()
    }

    private fun doConnect() {
        val request = Request.Builder().url(url).build()
        // Callbacks of a socket replaced by a later connect leave the state alone.
        val current = ++generation
        ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A stale socket that opens late must not mark the client connected.
                if (current != generation) return
                Log.i(TAG, "Connected to $url")
                _state.value = State.CONNECTED
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val json = gson.fromJson(text, JsonObject::class.java)
                    // If the buffer is full this returns false and drops the message instead of
                    // blocking OkHttp's reader thread.
                    _jsonMessages.tryEmit(json)
                } catch (e: Exception) {
                    Log.e(TAG, "Parse error", e)
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                _audioFrames.tryEmit(bytes.toByteArray())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close handshake with a normal closure code (1000), so
                // onClosed follows.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (current != generation) return
                _state.value = State.DISCONNECTED
                reconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "Connection failed: ${t.message}")
                // Failures are logged even for stale sockets, but only the current socket changes
                // state and retries.
                if (current != generation) return
                _state.value = State.DISCONNECTED
                reconnect()
            }
        })
    }

    /**
     * Checks twice, before scheduling and again after the delay. For example, after a failure at
     * t=0, a connect() at t=1 s sets CONNECTING, so the retry at t=3 s sees a state other than
     * DISCONNECTED and does nothing.
     */
    private fun reconnect() {
        if (!shouldReconnect) return
        scope.launch {
            delay(RECONNECT_DELAY)
            if (shouldReconnect && _state.value == State.DISCONNECTED) {
                _state.value = State.CONNECTING
                doConnect()
            }
        }
    }

    fun sendJson(map: Map<String, Any?>) {
        // OkHttp's send result is ignored, so a message sent on a closed socket is lost without
        // notice.
        ws?.send(gson.toJson(map))
    }

    fun sendAudioBytes(data: ByteArray) {
        // Copies the array into a ByteString and sends it as one binary frame.
        ws?.send(ByteString.of(*data))
    }

    /* ── Signaling helpers ── */

    fun register(username: String, deviceFingerprint: String = "") {
        val msg = mutableMapOf<String, Any?>(
            "type" to "register",
            "username" to username,
        )
        // The key is added only when the fingerprint is non-blank, so the default empty string
        // leaves it out.
        if (deviceFingerprint.isNotBlank()) {
            msg["device_fingerprint"] = deviceFingerprint
        }
        sendJson(msg)
    }

    fun joinRoom(roomId: String)  { sendJson(mapOf("type" to "join", "room" to roomId)) }
    fun leaveRoom(roomId: String) { sendJson(mapOf("type" to "leave", "room" to roomId)) }

    fun sendText(roomId: String, message: String) {
        sendJson(mapOf("type" to "text", "room" to roomId, "message" to message))
    }

    /**
     * caption defaults to an empty string but is always included in the message.
     */
    fun sendMedia(roomId: String, mediaType: String, data: String, caption: String = "") {
        sendJson(mapOf("type" to "media", "room" to roomId,
            "media_type" to mediaType, "data" to data, "caption" to caption))
    }

    fun sendPttState(talking: Boolean) {
        sendJson(mapOf("type" to "ptt_state", "talking" to talking))
    }

    fun disconnect() {
        // Cleared first so the onClosed caused by this close calls reconnect, which then returns
        // at once; state becomes DISCONNECTED immediately rather than waiting for that callback.
        shouldReconnect = false
        ws?.close(1000, "bye")
        ws = null
        _state.value = State.DISCONNECTED
    }

    fun destroy() {
        disconnect()
        // Cancels any pending reconnect delay, and any later launch in this scope starts already
        // cancelled.
        scope.cancel()
    }
}
