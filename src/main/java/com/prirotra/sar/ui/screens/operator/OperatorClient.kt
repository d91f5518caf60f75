/*
 * The operator's connection to the rescue server: one OkHttp WebSocket at
 * {server}/ws/operator/{name} carrying JSON text frames both ways (raw text goes to messages, which
 * OperatorViewModel parses), plus the HTTP history call GET {server}/api/chats/{sos_id}/messages.
 * A dropped socket is opened again after 5 seconds until disconnect is called.
 */
package com.prirotra.sar.ui.screens.operator

import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** The operator's WebSocket and HTTP calls to the rescue server; OperatorViewModel owns one. */
class OperatorClient {

    companion object {
        private const val TAG = "OperatorClient"
        private const val RECONNECT_DELAY_MS = 5000L
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _state = MutableStateFlow(OpConnState.DISCONNECTED)
    val state: StateFlow<OpConnState> = _state.asStateFlow()

    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 256)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    @Volatile private var ws: WebSocket? = null
    /** Counts opened sockets; a listener acts only while its own socket is the latest one. */
    @Volatile private var generation = 0
    private var wsUrl = ""
    private var httpBase = ""
    private var reconnectJob: Job? = null

    fun connect(serverUrl: String, operatorName: String) {
        disconnect()
        // The same address may be typed as ws(s):// or http(s)://; each use gets its own scheme.
        val base = serverUrl.trim().trimEnd('/')
        httpBase = base.replace(Regex("^wss://"), "https://").replace(Regex("^ws://"), "http://")
        wsUrl = base.replace(Regex("^https://"), "wss://").replace(Regex("^http://"), "ws://") +
            "/ws/operator/" + URLEncoder.encode(operatorName, "UTF-8").replace("+", "%20")
        open()
    }

    private fun open() {
        val url = wsUrl
        if (url.isBlank()) return
        _state.value = OpConnState.CONNECTING
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "bad server address: $url")
            _state.value = OpConnState.DISCONNECTED
            return
        }
        val gen = ++generation
        ws = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (gen == generation) _state.value = OpConnState.CONNECTED
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (gen == generation) _messages.tryEmit(text)
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(gen)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "operator socket failed: ${t.message}")
                dropped(gen)
            }
        })
    }

    private fun dropped(gen: Int) {
        // Only the current socket counts; one closed by disconnect or replaced by connect is
        // ignored.
        if (gen != generation) return
        ws = null
        _state.value = OpConnState.DISCONNECTED
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(RECONNECT_DELAY_MS)
            if (ws == null) open()
        }
    }

    fun disconnect() {
        reconnectJob?.cancel()
        wsUrl = ""
        generation++
        val old = ws
        ws = null
        old?.close(1000, null)
        _state.value = OpConnState.DISCONNECTED
    }

    fun send(json: JsonObject) {
        ws?.send(json.toString())
    }

    /** The stored history of one chat, oldest first; empty when the server cannot be read. */
    suspend fun fetchMessages(sosId: String): List<OpMessage> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$httpBase/api/chats/${URLEncoder.encode(sosId, "UTF-8")}/messages").build()
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext emptyList()
                val obj = Json.parseToJsonElement(resp.body?.string() ?: "").jsonObject
                obj["messages"]?.jsonArray?.map { el ->
                    val o = el.jsonObject
                    OpMessage(
                        id = o["id"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0,
                        senderKind = o["sender_kind"]?.jsonPrimitive?.contentOrNull ?: "system",
                        senderName = o["sender_name"]?.jsonPrimitive?.contentOrNull,
                        text = o["text"]?.jsonPrimitive?.contentOrNull ?: "",
                        createdAt = ((o["created_at"]?.jsonPrimitive?.doubleOrNull ?: 0.0) * 1000)
                            .toLong(),
                    )
                } ?: emptyList()
            }
        } catch (e: Exception) {
            Log.w(TAG, "messages of $sosId not read: ${e.message}")
            emptyList()
        }
    }
}
