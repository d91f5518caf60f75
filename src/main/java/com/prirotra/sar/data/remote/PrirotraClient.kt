/*
 * Keeps one live link to the ground station, either newline-delimited JSON over a TCP socket or an
 * OkHttp WebSocket that also carries binary audio, and turns each incoming JSON object into a
 * ServerMessage on a shared flow. connect or connectWebSocket stores the target, then doConnectTcp
 * or doConnectWs tears down the previous link with closeAll, opens the new one, starts reading and
 * sends identify. Any drop goes through scheduleReconnect, which retries after five seconds while
 * autoReconnect holds. Every outgoing JSON message goes through sendJson, which prefers the
 * WebSocket and otherwise uses the TCP writer. Separate suspend HTTP calls (health warm-up,
 * registration, ICE servers, image upload) share the OkHttp client and read httpBaseUrl.
 */
package com.prirotra.sar.data.remote

import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * PRIROTRA ground station client.
 *
 * Exchanges newline-delimited JSON over raw TCP, or JSON text frames over a
 * WebSocket. Binary WebSocket frames carry audio.
 */
class PrirotraClient {

    /**
     * Timings in milliseconds: 5 s to open a TCP socket, 5 s between a drop and the next connect
     * attempt, 15 s between TCP pings.
     */
    companion object {
        private const val TAG = "PrirotraClient"
        private const val CONNECT_TIMEOUT_MS = 5000
        private const val RECONNECT_DELAY_MS = 5000L
        private const val PING_INTERVAL_MS = 15000L
    }

    /**
     * Every read loop, ping loop, reconnect timer and message emission is launched here on the IO
     * dispatcher; this class cancels only the jobs it holds, never the scope itself.
     */
    internal val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Set together by doConnectTcp and cleared together by closeAll; a non-null writer is what
     * lets sendJson use the TCP path.
     */
    private var socket: Socket? = null
    internal var writer: java.io.BufferedWriter? = null
    private var reader: java.io.BufferedReader? = null
    /**
     * Kept so closeAll can cancel the old loops and timer before a new link replaces the old one.
     */
    private var readJob: Job? = null
    private var pingJob: Job? = null
    private var reconnectJob: Job? = null

    /**
     * After connect or connectWebSocket, only one of currentHost and currentWsUrl is non-blank,
     * and scheduleReconnect uses that to decide whether a retry has anywhere to go.
     */
    internal var currentHost: String = ""
    private var currentPort: Int = 14551
    internal var currentWsUrl: String = ""   // set in WebSocket mode
    /**
     * Cleared only by disconnect(permanently = true); connect and connectWebSocket set it again,
     * so a new connect after a permanent disconnect resumes retrying.
     */
    internal var autoReconnect = true

    // OkHttp client shared for REST calls + WS
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS)
        .pingInterval(20, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    /**
     * CONNECTING at the start of each attempt, CONNECTED once the TCP socket is open or onOpen
     * fires, DISCONNECTED on any failure, close or disconnect.
     */
    internal val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * With subscribers present, emit suspends the parsing coroutine once 64 messages wait unread;
     * with no subscribers, messages are dropped.
     */
    internal val _messages = MutableSharedFlow<ServerMessage>(extraBufferCapacity = 64)
    val messages: SharedFlow<ServerMessage> = _messages.asSharedFlow()

    /**
     * Filled with tryEmit from the OkHttp listener thread, so a frame is dropped rather than
     * blocking the socket when 128 frames are already buffered.
     */
    internal val _audioFrames = MutableSharedFlow<ByteArray>(extraBufferCapacity = 128)
    val audioFrames: SharedFlow<ByteArray> = _audioFrames.asSharedFlow()

    @Volatile internal var currentSosId: String = ""
    val sosId: String get() = currentSosId

    /** Base REST URL — for uploads + ICE */
    @Volatile var httpBaseUrl: String = ""
        /**
         * fetchIceServers and uploadImage return null while this is blank, and so does
         * resolveServerUrl for relative paths.
         */
        internal set

    // ── User profile ──
    private var userProfileName: String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    /**
     * Empty by default; sendIdentify sends them inside profile as phoneNumber and
     * emergencyContact.
     */
    private var userProfilePhone: String = ""
    private var userProfileEmergency: String = ""

    // ──連接 ── (TCP path)

    suspend fun connect(host: String, port: Int) {
        // A blank host returns without touching any state, so the previous link and its target
        // stay as they were.
        if (host.isBlank()) return
        currentHost = host
        currentPort = port
        // Clearing the WebSocket URL makes any pending WebSocket retry a no-op, and the closeAll
        // inside doConnectTcp drops the WebSocket so sendJson uses the TCP writer.
        currentWsUrl = ""
        autoReconnect = true
        // Exceptions never escape here: a failed connect sets DISCONNECTED and schedules a retry
        // instead.
        doConnectTcp()
    }

    /** WebSocket when a URL is given, else TCP to host:port. */
    suspend fun connectAll(ws: String?, host: String, port: Int) {
        // A null or blank ws picks TCP, e.g. connectAll(null, host, 14551) opens a TCP link to
        // host.
        if (!ws.isNullOrBlank()) connectWebSocket(ws) else connect(host, port)
    }

    /**
     * Connect via WebSocket — data, events and audio share one socket.
     */
    suspend fun connectWebSocket(wsUrl: String) {
        if (wsUrl.isBlank()) return
        currentWsUrl = wsUrl
        // Clearing currentHost makes a pending TCP retry a no-op.
        currentHost = ""
        autoReconnect = true
        // Returns once the handshake is queued; CONNECTED comes later from onOpen, so callers must
        // watch connectionState instead of assuming the link is up.
        doConnectWs()
    }

    /**
     * Fetch the ICE server list from the server.
     * Returns null when no HTTP base is known or on failure.
     */
    suspend fun fetchIceServers(): List<org.webrtc.PeerConnection.IceServer>? {
        val base = httpBaseUrl
        if (base.isBlank()) return null
        return withContext(Dispatchers.IO) {
            try {
                val url = "$base/api/ice-servers"
                val req = Request.Builder().url(url)
                    .addHeader("ngrok-skip-browser-warning", "true")
                    .addHeader("User-Agent", "PRIROTRA-Android")
                    .get().build()
                // execute blocks this IO thread until the response arrives, and use closes the
                // response on every path, including the early null returns.
                httpClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        Log.w(TAG, "ICE servers HTTP ${resp.code}")
                        return@use null
                    }
                    val body = resp.body?.string() ?: return@use null
                    // A body that is not a JSON object throws here, and the outer catch turns that
                    // into null.
                    val root = org.json.JSONObject(body)
                    val arr = root.optJSONArray("iceServers") ?: return@use null
                    val out = mutableListOf<org.webrtc.PeerConnection.IceServer>()
                    for (i in 0 until arr.length()) {
                        val srv = arr.getJSONObject(i)
                        // get throws when an entry lacks a urls key, which turns the whole result
                        // into null instead of skipping that entry.
                        val urlsField = srv.get("urls")
                        // Both shapes are accepted: "urls": "stun:host:3478" gives one URL, an
                        // array gives one per element, and any other type gives an empty list.
                        val urls = when (urlsField) {
                            is org.json.JSONArray ->
                                (0 until urlsField.length()).map { urlsField.getString(it) }
                            is String -> listOf(urlsField)
                            else -> emptyList()
                        }
                        val builder = org.webrtc.PeerConnection.IceServer.builder(urls)
                        // optString yields an empty string for a missing key, so only non-blank
                        // usernames and credentials reach the builder.
                        srv.optString("username").takeIf { it.isNotBlank() }
                            ?.let { builder.setUsername(it) }
                        srv.optString("credential").takeIf { it.isNotBlank() }
                            ?.let { builder.setPassword(it) }
                        out.add(builder.createIceServer())
                    }
                    Log.i(TAG, "ICE servers fetched: ${out.size}")
                    out
                }
            } catch (e: Exception) {
                Log.w(TAG, "fetchIceServers failed: ${e.message}")
                null
            }
        }
    }

    /**
     * Upload a captured image to the server's HTTP endpoint.
     * Returns the server-relative URL on success, or null.
     * Callers should prefix with a known http base.
     */
    suspend fun uploadImage(
        sosId: String,
        bytes: ByteArray,
        mime: String = "image/jpeg",
    ): String? {
        val base = httpBaseUrl
        if (base.isBlank()) return null
        return withContext(Dispatchers.IO) {
            try {
                val url = "$base/api/upload"
                // The image travels as base64 inside a JSON body, about a third larger than the
                // raw bytes (3 bytes become 4 characters); NO_WRAP keeps the encoded text free of
                // line breaks.
                val bodyContent = org.json.JSONObject().apply {
                    put("sos_id", sosId)
                    put("mime", mime)
                    put("data_b64", android.util.Base64.encodeToString(
                        bytes, android.util.Base64.NO_WRAP))
                }.toString().toRequestBody("application/json".toMediaType())
                val req = Request.Builder().url(url).post(bodyContent)
                    .addHeader("ngrok-skip-browser-warning", "true").build()
                httpClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    val b = resp.body?.string() ?: return@use null
                    // Only the url field of the reply is used; a missing or blank url gives null,
                    // and so does any non-2xx status.
                    org.json.JSONObject(b).optString("url").ifBlank { null }
                }
            } catch (e: Exception) {
                Log.w(TAG, "uploadImage failed: ${e.message}")
                null
            }
        }
    }

    /** Return absolute URL for a server-returned relative path. */
    fun resolveServerUrl(path: String?): String? {
        if (path.isNullOrBlank()) return null
        // Absolute URLs pass through unchanged, even while httpBaseUrl is blank.
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        val base = httpBaseUrl
        if (base.isBlank()) return null
        return base.trimEnd('/') + "/" + path.trimStart('/')
    }

    /**
     * Sends a GET to /health on the HTTP form of the given URL.
     * Failures are ignored.
     */
    suspend fun warmUp(baseWsUrl: String) {
        if (baseWsUrl.isBlank()) return
        val httpUrl = baseWsUrl
            .trim()
            .trimEnd('/')
            .replaceFirst(Regex("^wss://", RegexOption.IGNORE_CASE), "https://")
            .replaceFirst(Regex("^ws://", RegexOption.IGNORE_CASE), "http://")
        withContext(Dispatchers.IO) {
            // runCatching swallows network errors, and the response is closed unread; the call
            // only waits for the server to answer.
            runCatching {
                httpClient.newCall(
                    Request.Builder().url("$httpUrl/health").get().build()
                ).execute().close()
            }
        }
    }

    /**
     * Send the user's GPS location to the server.
     */
    suspend fun sendLocation(latitude: Double, longitude: Double) {
        // Coordinates go out as JSON numbers under lat and lon.
        val json = buildJsonObject {
            put("type", "location")
            put("lat", latitude)
            put("lon", longitude)
        }
        sendJson(json)
    }

    /**
     * Register with the server as a SOS user over HTTP.
     * Returns the assigned sos_id, or null.
     */
    suspend fun connectAsUser(
        baseWsUrl: String,
        username: String,
        userProfile: Map<String, String>? = null,
        latitude: Double? = null,
        longitude: Double? = null,
    ): String? {
        if (baseWsUrl.isBlank() || username.isBlank()) return null
        // Same scheme swap as warmUp; the result still ends in "/ws" when the input did, and the
        // warm-up below uses it that way.
        val httpUrl = baseWsUrl
            .trim()
            .trimEnd('/')
            .replaceFirst(Regex("^wss://", RegexOption.IGNORE_CASE), "https://")
            .replaceFirst(Regex("^ws://", RegexOption.IGNORE_CASE), "http://")

        return withContext(Dispatchers.IO) {
            try {
                // 1. Warm-up request
                runCatching {
                    httpClient.newCall(
                        Request.Builder().url("$httpUrl/health").get().build()
                    ).execute().close()
                }

                // 2. New chat over /api/chats, which also opens the user WebSocket; a ban is thrown
                connectAsUserAttempt(
                    httpUrl.let { if (it.endsWith("/ws")) it.dropLast(3) else it },
                    baseWsUrl, username, latitude, longitude, userProfile,
                )
            } catch (e: UserBannedException) {
                // Rethrown so the caller can tell a ban apart from the null returned for every
                // other failure.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "connectAsUser failed: ${e.message}")
                null
            }
        }
    }

    /**
     * Registration over `/api/user-connect`, as the app first had it. Nothing calls it:
     * [connectAsUser] goes through [connectAsUserAttempt] alone.
     */
    private suspend fun userConnect(
        baseWsUrl: String,
        httpUrl: String,
        username: String,
        userProfile: Map<String, String>?,
        latitude: Double?,
        longitude: Double?,
    ): String? {
        return withContext(Dispatchers.IO) {
            try {
                // 2. User-connect with JSON body
                val bodyJson = org.json.JSONObject().apply {
                    put("username", username)
                    put("type", "user")
                    if (latitude != null)  put("lat", latitude)
                    if (longitude != null) put("lon", longitude)
                    if (userProfile != null) {
                        // Each profile entry becomes a string field of a nested profile object.
                        put("profile", org.json.JSONObject(userProfile))
                    }
                }
                val body = bodyJson.toString().toRequestBody(
                    "application/json".toMediaType()
                )

                val req = Request.Builder()
                    .url("$httpUrl/api/user-connect")
                    .post(body)
                    .addHeader("ngrok-skip-browser-warning", "true")
                    .addHeader("User-Agent", "PRIROTRA-Android")
                    .build()

                httpClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    val json = resp.body?.string() ?: return@use null
                    val parsed = org.json.JSONObject(json)
                    // Also cache base url for later upload/ICE calls
                    httpBaseUrl = baseWsUrl
                        .replaceFirst(Regex("^wss://", RegexOption.IGNORE_CASE), "https://")
                        .replaceFirst(Regex("^ws://", RegexOption.IGNORE_CASE), "http://")
                        .trimEnd('/')
                        .let { if (it.endsWith("/ws")) it.dropLast(3) else it }
                    // currentSosId changes only when the reply carries a non-blank sos_id;
                    // otherwise it keeps its old value and null is returned.
                    parsed.optString("sos_id").ifBlank { null }?.also { currentSosId = it }
                }
            } catch (e: Exception) {
                Log.w(TAG, "connectAsUser failed: ${e.message}")
                null
            }
        }
    }

    private suspend fun doConnectTcp() {
        withContext(Dispatchers.IO) {
            try {
                // Tearing the old link down first bumps wsGeneration and cancels the old loops, so
                // callbacks and loops of the previous connection cannot report on this one.
                closeAll()
                _connectionState.value = ConnectionState.CONNECTING
                Log.d(TAG, "TCP connecting to $currentHost:$currentPort")

                val s = Socket()
                // Blocks up to CONNECT_TIMEOUT_MS; an unreachable host throws into the catch
                // below.
                s.connect(InetSocketAddress(currentHost, currentPort), CONNECT_TIMEOUT_MS)
                s.soTimeout = 0 // no read timeout
                s.keepAlive = true
                socket = s
                // Both streams use UTF-8 explicitly, so JSON text is encoded the same whatever the
                // device default charset.
                reader = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
                writer = BufferedWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8))

                // Set before the loops start because the ping loop runs only while the state is
                // CONNECTED.
                _connectionState.value = ConnectionState.CONNECTED
                Log.d(TAG, "TCP connected")

                // Start reading loop
                startTcpReadLoop()
                // Start keepalive ping
                startTcpPingLoop()
                // Send identify
                sendIdentify()

            } catch (e: Exception) {
                Log.e(TAG, "TCP connect failed: ${e.message}")
                _connectionState.value = ConnectionState.DISCONNECTED
                // Retries every RECONNECT_DELAY_MS until a connect succeeds or autoReconnect is
                // cleared.
                scheduleReconnect(tcp = true)
            }
        }
    }

    private fun startTcpReadLoop() {
        // Captured once, so the loop keeps reading the stream it was started for even after
        // closeAll nulls the field.
        val r = reader
        readJob = scope.launch {
            try {
                while (isActive) {
                    // readLine returns null when the server closes the stream, which ends the loop
                    // normally; a reset, or a socket closed by closeAll, throws instead.
                    val line = r?.readLine() ?: break
                    parseAndEmit(line)
                }
            } catch (e: Exception) {
                Log.d(TAG, "TCP read ended: ${e.message}")
            } finally {
                // A loop cancelled by closeAll (its socket closed for a newer connection) leaves the state to it.
                if (isActive && reader === r) {
                    _connectionState.value = ConnectionState.DISCONNECTED
                    if (autoReconnect) scheduleReconnect(tcp = true)
                }
            }
        }
    }

    private fun startTcpPingLoop() {
        pingJob = scope.launch {
            // The state is checked only before each wait, so the first ping goes out 15 s after
            // connecting, and one more send may be tried after a drop.
            while (isActive && _connectionState.value == ConnectionState.CONNECTED) {
                delay(PING_INTERVAL_MS)
                try {
                    sendJson(buildJsonObject { put("type", "ping") })
                } catch (_: Exception) { break }
            }
        }
    }

    // ── WebSocket mode (wss://) ──

    internal var webSocket: WebSocket? = null
    /**
     * closeAll also bumps it, so each doConnectWs raises it twice.
     */
    internal var wsGeneration = 0  // 每次 doConnectWs 遞增，防止 onClose 幽靈回調

    internal suspend fun doConnectWs() {
        withContext(Dispatchers.IO) {
            try {
                closeAll()
                // Each listener captures myGen; once a newer connect bumps the counter, every
                // listener of an earlier socket ignores its failure and close events.
                wsGeneration++
                val myGen = wsGeneration
                _connectionState.value = ConnectionState.CONNECTING
                Log.d(TAG, "WS connecting to $currentWsUrl")

                val req = Request.Builder()
                    .url(currentWsUrl)
                    .addHeader("ngrok-skip-browser-warning", "true")
                    .addHeader("User-Agent", "PRIROTRA-Android")
                    .build()

                // newWebSocket returns at once and connects on OkHttp's own threads, so the
                // listener callbacks below run there, not in scope.
                webSocket = httpClient.newWebSocket(req, object : WebSocketListener() {
                    override fun onOpen(ws: WebSocket, response: Response) {
                        _connectionState.value = ConnectionState.CONNECTED
                        Log.d(TAG, "WS connected")
                        // Listener callbacks cannot suspend, so identify is sent from a new
                        // coroutine once the socket is open.
                        scope.launch { sendIdentify() }
                    }

                    override fun onMessage(ws: WebSocket, text: String) {
                        // Text frames go through the same parser as TCP lines.
                        parseAndEmit(text)
                    }

                    override fun onMessage(ws: WebSocket, bytes: ByteString) {
                        // Binary frame = audio
                        val arr = bytes.toByteArray()
                        _audioFrames.tryEmit(arr)
                    }

                    override fun onFailure(ws: WebSocket, t: Throwable, res: Response?) {
                        if (myGen != wsGeneration) return // stale callback, ignore
                        Log.e(TAG, "WS failed: ${t.message}")
                        _connectionState.value = ConnectionState.DISCONNECTED
                        // A failed handshake also lands here, so an unreachable URL is retried
                        // every RECONNECT_DELAY_MS.
                        if (autoReconnect) scheduleReconnect(tcp = false)
                    }

                    override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                        // Answering the server's close frame lets onClosed follow.
                        ws.close(1000, null)
                    }

                    override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                        if (myGen != wsGeneration) return // stale callback, ignore
                        _connectionState.value = ConnectionState.DISCONNECTED
                        if (autoReconnect) scheduleReconnect(tcp = false)
                    }
                })
            } catch (e: Exception) {
                // Only errors thrown while building the request, such as a malformed URL, reach
                // this catch; network errors arrive later through onFailure.
                Log.e(TAG, "WS connect failed: ${e.message}")
                _connectionState.value = ConnectionState.DISCONNECTED
                scheduleReconnect(tcp = false)
            }
        }
    }

    // ── 解析 ──

    internal fun parseAndEmit(json: String) {
        try {
            // Input that is not a JSON object throws here and is only logged; a message without a
            // primitive type is dropped silently.
            val obj = Json.parseToJsonElement(json).jsonObject
            val type = obj["type"]?.jsonPrimitive?.contentOrNull ?: return

            // Started on the socket's own thread, so frames are emitted in the order they came.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                when (type) {
                    "ai_text", "analysis_result" -> {
                        (obj["text"] ?: obj["content"])?.toString()?.let {
                            _messages.emit(ServerMessage.AiText(it))
                        }
                    }
                    "tts_gist" -> {
                        _messages.emit(ServerMessage.TtsGist(obj["text"]?.toString() ?: ""))
                    }
                    "dispatch" -> {
                        _messages.emit(ServerMessage.Dispatch(
                            rescueType = obj["rescue_type"]?.toString() ?: "--",
                            status = obj["status"]?.toString() ?: "UNKNOWN"
                        ))
                    }
                    "sitrep" -> {
                        _messages.emit(ServerMessage.Sitrep(obj["text"]?.toString() ?: ""))
                    }
                    "situation_summary" -> {
                        _messages.emit(ServerMessage.SituationSummary(obj["text"]?.toString() ?: ""))
                    }
                    "ping", "pong" -> {}
                    "audio" -> {}
                    "audio_in" -> {}
                    "location", "gcs_position" -> {
                        // Either lat or latitude (and lon or longitude) is accepted; if either
                        // coordinate is missing or not numeric, the message is dropped. For
                        // example, {"type":"location","lat":25.0,"lon":121.5} emits
                        // GcsPosition(25.0, 121.5).
                        val lat = (obj["lat"] ?: obj["latitude"])?.toString()?.toDoubleOrNull() ?: return@launch
                        val lon = (obj["lon"] ?: obj["longitude"])?.toString()?.toDoubleOrNull() ?: return@launch
                        _messages.emit(ServerMessage.GcsPosition(lat, lon))
                    }
                    "flight", "terrain", "vio_status", "emergency_beacon" -> {
                        // These are passed on whole as JSON text for subscribers to parse.
                        _messages.emit(ServerMessage.Raw(obj.toString()))
                    }
                    "job_update" -> {
                        _messages.emit(ServerMessage.JobUpdate(
                            jobType = obj["job_type"]?.toString() ?: "",
                            status = obj["status"]?.toString() ?: "",
                            detail = obj["detail"]?.toString() ?: "",
                        ))
                    }
                    "llm_token" -> {
                        _messages.emit(ServerMessage.LlmToken(
                            text = obj["text"]?.toString() ?: "",
                            model = obj["mode"]?.toString() ?: "gemma3n",
                        ))
                    }
                    "llm_complete" -> {
                        _messages.emit(ServerMessage.LlmComplete(
                            response = obj["result"]?.toString() ?: obj["text"]?.toString() ?: "",
                            model = obj["model"]?.toString() ?: obj["mode"]?.toString() ?: "",
                            thinking = obj["thinking"]?.toString() ?: "",
                        ))
                    }
                    "llm_error" -> {
                        _messages.emit(ServerMessage.LlmError(
                            message = obj["message"]?.toString() ?: obj["error"]?.toString() ?: "Unknown error",
                        ))
                    }
                    "warning_alert" -> {
                        _messages.emit(ServerMessage.WarningAlert(
                            level = obj["level"]?.toString() ?: "",
                            message = obj["message"]?.toString() ?: "",
                            category = obj["category"]?.toString() ?: "",
                        ))
                    }
                    "flight_update" -> {
                        _messages.emit(ServerMessage.FlightUpdate(
                            lat = obj["lat"]?.toString()?.toDoubleOrNull() ?: return@launch,
                            lon = obj["lon"]?.toString()?.toDoubleOrNull() ?: return@launch,
                            alt = obj["alt"]?.toString()?.toDoubleOrNull() ?: 0.0,
                            battery = obj["battery"]?.toString()?.toIntOrNull() ?: -1,
                            mode = obj["mode"]?.toString() ?: "",
                        ))
                    }
                    "snake_rtk_update",
                    "snake_uwb_update",
                    "snake_lrf_update",
                    "snake_bci_update",
                    "videostream" -> {
                        _messages.emit(ServerMessage.Raw(obj.toString()))
                    }
                    else -> parseAndEmitBody(type, obj, this@PrirotraClient)
                }
            }
        } catch (e: Exception) {
            // The whole raw input is logged on a parse failure, including any message text it
            // carries.
            Log.w(TAG, "Parse error: $json")
        }
    }

    // ── Identify (sent on connect) ──

    /**
     * Update the user's emergency profile. A blank name falls back to the device model.
     * Must be called BEFORE connecting (identify is sent on connect).
     */
    fun setUserProfile(name: String, phone: String, emergency: String) {
        userProfileName = name.ifBlank { "${ Build.MANUFACTURER } ${ Build.MODEL }".trim() }
        userProfilePhone = phone
        userProfileEmergency = emergency
    }

    internal suspend fun sendIdentify() {
        // The name appears twice, at top level and inside profile, and device_type is always
        // "User".
        val json = buildJsonObject {
            put("type", "identify")
            put("name", userProfileName)
            put("device_type", "User")
            put("profile", buildJsonObject {
                put("name", userProfileName)
                put("phoneNumber", userProfilePhone)
                put("emergencyContact", userProfileEmergency)
            })
        }
        sendJson(json)
    }

    // ── Reconnect ──

    internal fun scheduleReconnect(tcp: Boolean) {
        if (!autoReconnect) return
        // Cancelling the previous timer means a burst of failures leads to one connect attempt, 5
        // s after the last of them.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(RECONNECT_DELAY_MS)
            // A permanent disconnect during the wait stops the retry here as well.
            if (!autoReconnect) return@launch
            // Done waiting: the connect's closeAll must not cancel this job, which runs it.
            reconnectJob = null
            // The mode passed in must still match the stored target: after a switch to WebSocket,
            // a pending TCP retry finds currentHost blank and does nothing.
            if (tcp && currentHost.isNotBlank()) doConnectTcp()
            else if (!tcp && currentWsUrl.isNotBlank()) doConnectWs()
        }
    }

    // ── 發送 ──

    suspend fun sendJson(json: JsonObject) {
        withContext(Dispatchers.IO) {
            try {
                val str = Json.encodeToString(JsonObject.serializer(), json)
                // A live WebSocket takes priority; the TCP writer gets the message only when there
                // is no WebSocket, and with neither, the message is discarded without a log.
                val ws = webSocket
                if (ws != null) {
                    // In WS mode, always send text frames (audio goes binary separately)
                    ws.send(str)
                } else {
                    // One line at a time, so the ping loop and the app never interleave on the socket.
                    writer?.let { w ->
                        synchronized(w) {
                            w.write(str)
                            w.newLine()
                            w.flush()
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors are logged and swallowed, so callers never learn that a message was not
                // sent.
                Log.e(TAG, "Send failed: ${e.message}")
            }
        }
    }

    suspend fun sendSOS(latitude: Double, longitude: Double, description: String = "") {
        // Only the description is sent, as a chat message
        if (description.isNotBlank()) {
            // Uses currentSosId, which stays blank until a registration sets it.
            sendChat(currentSosId, description)
        }
    }

    suspend fun sendSOSUpdate(description: String, sosId: String? = null) {
        if (description.isNotBlank()) {
            // An explicit sosId wins over currentSosId.
            sendChat(sosId ?: currentSosId, description)
        }
    }

    // ── Chat ──

    suspend fun sendChat(sosId: String, text: String) {
        // Chat, SOS and transcript text all go out in this one frame shape.
        val json = buildJsonObject {
            put("type", "message")
            put("text", text)
        }
        sendJson(json)
    }

    /**
     * Audio goes only over the WebSocket; in TCP mode, or while disconnected, the frame is
     * dropped. The spread copies the bytes into the ByteString.
     */
    fun sendAudioFrame(bytes: ByteArray) {
        webSocket?.send(okio.ByteString.of(*bytes))
    }

    // ── Call Signaling ──

    suspend fun sendCallOffer(sosId: String) {
        // Offer and answer carry sos_id in the frame, unlike the webrtc_ frames below.
        sendJson(buildJsonObject { put("type", "call_offer"); put("sos_id", sosId) })
    }

    suspend fun sendCallAnswer(sosId: String) {
        sendJson(buildJsonObject { put("type", "call_answer"); put("sos_id", sosId) })
    }

    /**
     * Rejecting and ending a call both go out as the same webrtc_bye frame.
     */
    suspend fun sendCallReject(sosId: String) {
        val json = buildJsonObject {
            put("type", "webrtc_bye")
        }
        sendJson(json)
    }

    suspend fun sendCallEnd(sosId: String) {
        val json = buildJsonObject {
            put("type", "webrtc_bye")
        }
        sendJson(json)
    }

    // ── WebRTC Signaling ──

    suspend fun sendWebRTCOffer(sosId: String, sdp: String) {
        val json = buildJsonObject {
            put("type", "webrtc_offer")
            put("sdp", sdp)
            put("sdp_type", "offer")
        }
        sendJson(json)
    }

    suspend fun sendWebRTCAnswer(sosId: String, sdp: String) {
        val json = buildJsonObject {
            put("type", "webrtc_answer")
            put("sdp", sdp)
            put("sdp_type", "answer")
        }
        sendJson(json)
    }

    /**
     * The candidate keeps the WebRTC field names sdpMid and sdpMLineIndex.
     */
    suspend fun sendICECandidate(sosId: String, candidate: String, sdpMid: String, sdpMLineIndex: Int) {
        val json = buildJsonObject {
            put("type", "webrtc_ice")
            put("candidate", candidate)
            put("sdpMid", sdpMid)
            put("sdpMLineIndex", sdpMLineIndex)
        }
        sendJson(json)
    }

    suspend fun sendCallTranscript(sosId: String, text: String) {
        // Blank transcripts are skipped.
        if (text.isBlank()) return
        // Sent as a plain chat message
        sendChat(sosId, text)
    }

    // ── Lifecycle ──

    private fun closeAll() {
        wsGeneration++  // 作廢所有待處理的 onClose 回調
        readJob?.cancel()
        pingJob?.cancel()
        reconnectJob?.cancel()
        try { socket?.close() } catch (_: Exception) {}
        // cancel drops the WebSocket at once without a close handshake; its late callbacks are
        // ignored through the generation bump above.
        try { webSocket?.cancel() } catch (_: Exception) {}
        // With these nulled, sendJson drops messages until the next connect assigns new ones.
        socket = null
        reader = null
        writer = null
        webSocket = null
    }

    fun disconnect(permanently: Boolean = false) {
        // Without permanently, the flag stays set, so failures of a later connect still schedule
        // retries.
        if (permanently) autoReconnect = false
        closeAll()
        // closeAll does not touch the state, so it is set here; the connect paths set CONNECTING
        // right after their own closeAll.
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    fun disconnectPermanently() {
        disconnect(permanently = true)
    }
}
