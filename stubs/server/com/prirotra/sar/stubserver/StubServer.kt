/*
 * Stand-in for the PRIROTRA rescue server, its OTP mail worker and its update feed, none of which
 * can be had here: a small working replacement written from what the app sends and reads, HTTP and
 * WebSocket on one port of 127.0.0.1, built on OkHttp's MockWebServer with a Dispatcher. It keeps
 * real state (chats and their messages with ids, operator claims, bans, accounts, profiles, photos,
 * uploads, OTP codes, the published update) and relays chat, call signalling and binary audio
 * frames between a user's WebSocket (/ws/user/{sosId}/{username}) and the operators'
 * (/ws/operator/{name}). The two sides name call frames differently (user call_* and webrtc_bye,
 * operator webrtc_*): each side gets the names it reads.
 * No mail can be sent: the OTP code is written to the console and kept ([otpCode]).
 * In tests: `StubServer.start()` (free port; [wsUrl] is the app's server_ws_url, [httpUrl] the OTP
 * worker's base). Alone: `main` below, with the port as first argument.
 */
package com.prirotra.sar.stubserver

import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString

class StubServer {

    class Chat(
        val sosId: String,
        val username: String,
        val userId: String,
        val email: String,
        var lat: Double?,
        var lon: Double?,
        val profile: JsonObject,
        val createdAt: Double,
    ) {
        var status = "open"
        var operator: String? = null
        var user: WebSocket? = null
        val messages = mutableListOf<JsonObject>()
        /** Who rang ("user" / "operator"), whether it was answered, the operator in the call. */
        var caller: String? = null
        var answered = false
        var callOperator: WebSocket? = null
        var countdown: ScheduledFuture<*>? = null
        /** Every text frame the user's WebSocket sent, in order. */
        val fromUser = mutableListOf<JsonObject>()
    }

    private class Otp(val code: String, val token: String, val expiresAt: Long)

    private val server = MockWebServer()
    private val lock = Any()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-timer").apply { isDaemon = true } }
    private var nextSos = 1
    private var nextMessage = 1L
    private var nextUpload = 1
    private val chats = LinkedHashMap<String, Chat>()
    private val operators = LinkedHashMap<WebSocket, String>()
    private val devices = LinkedHashMap<WebSocket, String>()
    private val bans = HashMap<String, String>()
    private val accounts = HashMap<String, JsonObject>()
    private val profiles = HashMap<String, JsonObject>()
    private val photos = HashMap<String, ByteArray>()
    private val uploads = HashMap<String, Pair<String, ByteArray>>()
    private val otps = HashMap<String, Otp>()
    private var update: JsonObject? = null
    private var apk: ByteArray? = null
    private var apkStatus = 200

    val port: Int get() = server.port
    val wsUrl: String get() = "ws://127.0.0.1:$port"
    val httpUrl: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                try { route(request) } catch (e: Exception) { json(400, obj { put("error", e.message ?: "bad request") }) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() {
        timer.shutdownNow()
        server.shutdown()
    }

    // ── State for tests and the operator's side ──

    fun chats(): List<Chat> = synchronized(lock) { chats.values.toList() }
    fun chat(sosId: String): Chat? = synchronized(lock) { chats[sosId] }
    fun messages(sosId: String): List<JsonObject> = synchronized(lock) { chats[sosId]?.messages?.toList().orEmpty() }
    fun account(email: String): JsonObject? = synchronized(lock) { accounts[email.lowercase()] }
    fun profile(email: String): JsonObject? = synchronized(lock) { profiles[email.lowercase()] }
    fun photo(email: String): ByteArray? = synchronized(lock) { photos[email.lowercase()] }
    fun upload(url: String): ByteArray? = synchronized(lock) { uploads[url.substringAfterLast('/')]?.second }

    /** The code last mailed to [email], or null. */
    fun otpCode(email: String): String? = synchronized(lock) { otps[email.lowercase()]?.code }

    /** Bans a user by e-mail or name: new chats get 403, open chats get a `banned` frame. */
    fun ban(user: String, reason: String) = synchronized(lock) {
        bans[user.lowercase()] = reason
        chats.values.filter { bannedReason(it.email, it.username) != null }
            .forEach { it.user?.send(frame("banned") { put("sos_id", it.sosId); put("reason", reason) }) }
    }

    /** Edits or deletes a stored message (any sender) on both sides. */
    fun editMessage(sosId: String, id: Long, text: String) = synchronized(lock) {
        val c = chats[sosId] ?: return@synchronized
        val i = c.messages.indexOfFirst { it["id"]?.jsonPrimitive?.longOrNull == id }
        if (i < 0) return@synchronized
        c.messages[i] = JsonObject(c.messages[i] + ("text" to JsonPrimitive(text)))
        c.user?.send(frame("message_edited") { put("sos_id", sosId); put("message_id", id); put("text", text) })
        toOperators(frame("message") { put("sos_id", sosId); put("message", c.messages[i]) })
    }

    fun deleteMessage(sosId: String, id: Long) = synchronized(lock) {
        val c = chats[sosId] ?: return@synchronized
        if (!c.messages.removeIf { it["id"]?.jsonPrimitive?.longOrNull == id }) return@synchronized
        val f = frame("message_deleted") { put("sos_id", sosId); put("message_id", id) }
        c.user?.send(f)
        toOperators(f)
    }

    /** A line of the call's transcript, pushed to the user. */
    fun transcript(sosId: String, side: String, text: String) = synchronized(lock) {
        chats[sosId]?.user?.send(frame("call_transcript") {
            put("sos_id", sosId); put("side", side); put("text", text); put("time", now())
        })
    }

    /** A dispatcher's message with a countdown: help leaves after [seconds] unless the user sends dispatch_stop. */
    fun startDispatch(sosId: String, dept: String, text: String, seconds: Int) = synchronized(lock) {
        val c = chats[sosId] ?: return@synchronized
        addMessage(c, "operator", dept, text) {
            put("dept", dept)
            putJsonObject("countdown") { put("seconds", seconds); put("start_in", 0) }
        }
        c.countdown?.cancel(false)
        c.countdown = timer.schedule(Runnable { endDispatch(c, "dispatched") }, seconds.toLong(), TimeUnit.SECONDS)
    }

    fun dispatchArrived(sosId: String, department: String) = synchronized(lock) {
        chats[sosId]?.user?.send(frame("dispatch_arrived") { put("sos_id", sosId); put("department", department) })
    }

    /**
     * Puts a release in the update feed (GET /api/update); the APK is served from /updates/ with
     * [fileStatus]. [sha256] replaces the file's real checksum in the feed when given.
     */
    fun publishUpdate(versionCode: Long, versionName: String, notes: String, apkBytes: ByteArray,
                      sha256: String? = null, fileStatus: Int = 200) = synchronized(lock) {
        apk = apkBytes
        apkStatus = fileStatus
        update = obj {
            put("versionCode", versionCode)
            put("versionName", versionName)
            put("notes", notes)
            put("sha256", sha256 ?: MessageDigest.getInstance("SHA-256").digest(apkBytes).joinToString("") { "%02x".format(it) })
            put("size", apkBytes.size)
            put("url", "/updates/prirotra-$versionCode.apk")
        }
    }

    // ── HTTP ──

    private fun route(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: return json(400, obj { })
        val p = url.pathSegments.filter { it.isNotEmpty() }
        val m = req.method.orEmpty()
        val body = req.body.readByteArray()
        fun inJson() = Json.parseToJsonElement(String(body)).jsonObject
        return synchronized(lock) {
            when {
                m == "GET" && p == listOf("health") -> json(200, obj { put("status", "ok"); put("chats", chats.size) })
                m == "POST" && p == listOf("api", "chats") -> newChat(inJson())
                m == "GET" && p.size == 4 && p[0] == "api" && p[1] == "chats" && p[3] == "messages" ->
                    chats[p[2]]?.let { json(200, obj { put("messages", JsonArray(it.messages)) }) } ?: notFound()
                m == "GET" && p == listOf("api", "ice-servers") -> json(200, obj { putJsonArray("iceServers") { } })
                m == "POST" && p == listOf("api", "upload") -> inJson().let {
                    store(str(it, "sos_id"), str(it, "mime") ?: "image/jpeg", Base64.getDecoder().decode(str(it, "data_b64").orEmpty()))
                }
                m == "GET" && p.size == 2 && p[0] == "uploads" ->
                    uploads[p[1]]?.let { (mime, bytes) -> bytes(mime, bytes) } ?: notFound()
                m == "POST" && p == listOf("api", "users", "register") -> inJson().let {
                    val email = str(it, "email")?.lowercase() ?: return@let json(400, obj { put("error", "email") })
                    accounts[email] = obj {
                        put("email", email)
                        put("uid", str(it, "firebase_uid"))
                        put("name", str(it, "full_name"))
                    }
                    json(200, obj { put("ok", true); put("email", email) })
                }
                p.size == 4 && p[0] == "api" && p[1] == "users" -> user(m, p[2].lowercase(), p[3], body)
                m == "GET" && p == listOf("api", "user-photos") -> json(200, obj {
                    putJsonObject("photos") { photos.keys.forEach { put(it, "/api/users/$it/photo.jpg") } }
                })
                m == "POST" && p == listOf("send-otp") -> sendOtp(inJson())
                m == "POST" && p == listOf("verify-otp") -> verifyOtp(inJson())
                m == "GET" && p == listOf("api", "update") -> update?.let { json(200, it) } ?: notFound()
                m == "GET" && p.size == 2 && p[0] == "updates" && update?.get("url")?.jsonPrimitive?.content == "/updates/${p[1]}" ->
                    if (apkStatus == 200) bytes("application/vnd.android.package-archive", apk!!) else json(apkStatus, obj { })
                m == "GET" && p.size == 4 && p[0] == "ws" && p[1] == "user" -> userSocket(p[2], p[3])
                m == "GET" && p.size == 3 && p[0] == "ws" && p[1] == "operator" ->
                    MockResponse().withWebSocketUpgrade(OperatorSocket(p[2]))
                m == "GET" && p.isEmpty() && req.getHeader("Upgrade") != null -> MockResponse().withWebSocketUpgrade(DeviceSocket())
                else -> notFound()
            }
        }
    }

    private fun newChat(body: JsonObject): MockResponse {
        val username = str(body, "username")?.takeIf { it.isNotBlank() } ?: return json(400, obj { put("error", "username") })
        val profile = body["user_profile"] as? JsonObject ?: JsonObject(emptyMap())
        val email = str(profile, "email")?.lowercase().orEmpty()
        bannedReason(email, username)?.let { reason ->
            return json(403, obj { putJsonObject("detail") { put("error", "user_banned"); put("reason", reason) } })
        }
        val c = Chat(
            "sos-${nextSos++}", username, email.ifBlank { username.lowercase() }, email,
            body["lat"]?.jsonPrimitive?.doubleOrNull, body["lon"]?.jsonPrimitive?.doubleOrNull,
            profile, now(),
        )
        chats[c.sosId] = c
        toOperators(frame("chat_new") { put("chat", chatJson(c)) })
        return json(200, obj { put("sos_id", c.sosId) })
    }

    private fun bannedReason(email: String, username: String): String? =
        bans[email.lowercase()]?.takeIf { email.isNotBlank() } ?: bans[username.lowercase()]

    private fun store(sosId: String?, mime: String, bytes: ByteArray): MockResponse {
        if (sosId == null || sosId !in chats) return notFound()
        val name = "${nextUpload++}." + (mime.substringAfter('/').takeIf { it.isNotBlank() && it.length < 6 } ?: "bin")
        uploads[name] = mime to bytes
        return json(200, obj { put("url", "/uploads/$name") })
    }

    private fun user(m: String, email: String, what: String, body: ByteArray): MockResponse = when {
        m == "POST" && what == "profile" -> {
            profiles[email] = Json.parseToJsonElement(String(body)).jsonObject
            json(200, obj { put("ok", true) })
        }
        m == "GET" && what == "photo" -> json(200, obj {
            put("photo_url", if (email in photos) "/api/users/$email/photo.jpg" else null)
        })
        m == "GET" && what == "photo.jpg" -> photos[email]?.let { bytes("image/jpeg", it) } ?: notFound()
        m == "POST" && what == "photo" -> {
            val b64 = str(Json.parseToJsonElement(String(body)).jsonObject, "image_b64")
            photos[email] = Base64.getDecoder().decode(b64.orEmpty())
            json(200, obj { put("photo_url", "/api/users/$email/photo.jpg") })
        }
        m == "DELETE" && what == "photo" ->
            if (photos.remove(email) != null) json(200, obj { put("ok", true) }) else notFound()
        else -> notFound()
    }

    private fun sendOtp(body: JsonObject): MockResponse {
        val email = str(body, "email")?.lowercase()?.takeIf { '@' in it } ?: return json(400, obj { put("error", "email") })
        val otp = Otp("%06d".format(SecureRandom().nextInt(1_000_000)), UUID.randomUUID().toString(),
            System.currentTimeMillis() + 5 * 60_000)
        otps[email] = otp
        println("[stub-server] OTP code for $email: ${otp.code}")
        return json(200, obj { put("token", otp.token) })
    }

    private fun verifyOtp(body: JsonObject): MockResponse {
        val email = str(body, "email")?.lowercase().orEmpty()
        val otp = otps[email]?.takeIf { it.token == str(body, "token") } ?: return json(400, obj { put("error", "no_code") })
        return when {
            System.currentTimeMillis() > otp.expiresAt -> { otps.remove(email); json(410, obj { put("error", "expired") }) }
            otp.code != str(body, "code")?.trim() -> json(401, obj { put("error", "wrong_code") })
            else -> { otps.remove(email); json(200, obj { put("ok", true) }) }
        }
    }

    // ── WebSockets ──

    private fun userSocket(sosId: String, username: String): MockResponse {
        val c = chats[sosId] ?: return notFound()
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) = synchronized(lock) {
                c.user?.cancel()
                c.user = webSocket
                webSocket.send(frame("chat_state") {
                    putJsonObject("chat") {
                        put("sos_id", c.sosId); put("status", c.status); put("operator_name", c.operator)
                    }
                    put("messages", JsonArray(c.messages))
                })
                toOperators(frame("chat_updated") { put("chat", chatJson(c)) })
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
                fromUser(c, Json.parseToJsonElement(text).jsonObject)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = synchronized(lock) {
                (c.callOperator ?: operators.keys.firstOrNull { operators[it] == c.operator })?.send(bytes)
                Unit
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                gone(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = gone(webSocket)

            private fun gone(webSocket: WebSocket) = synchronized(lock) {
                if (c.user != webSocket) return@synchronized
                c.user = null
                toOperators(frame("user_exited") { put("sos_id", c.sosId); put("chat", chatJson(c)) })
            }
        })
    }

    private fun fromUser(c: Chat, f: JsonObject) {
        c.fromUser += f
        val op = c.callOperator ?: operators.keys.firstOrNull { operators[it] == c.operator }
        when (str(f, "type")) {
            "message" -> str(f, "text")?.takeIf { it.isNotBlank() }?.let { addMessage(c, "user", c.username, it) }
            "location" -> {
                c.lat = f["lat"]?.jsonPrimitive?.doubleOrNull
                c.lon = f["lon"]?.jsonPrimitive?.doubleOrNull
                toOperators(frame("chat_updated") { put("chat", chatJson(c)) })
            }
            "delete_message" -> {
                val id = f["message_id"]?.jsonPrimitive?.longOrNull
                val own = c.messages.firstOrNull { it["id"]?.jsonPrimitive?.longOrNull == id && str(it, "sender_kind") == "user" }
                if (id != null && own != null) deleteMessage(c.sosId, id)
            }
            "dispatch_stop" -> endDispatch(c, "stopped")
            "ping" -> c.user?.send(frame("pong") { put("timestamp", now()) })
            "call_offer" -> {
                val sdp = str(f, "sdp").orEmpty()
                if (c.caller == null) { c.caller = "user"; c.answered = false }
                else if (sdp.isBlank()) return
                val offer = frame("webrtc_offer") { put("sos_id", c.sosId); put("sdp", sdp) }
                op?.send(offer) ?: toOperators(offer)
            }
            "call_answer" -> {
                c.answered = true
                op?.send(frame("webrtc_answer") { put("sos_id", c.sosId); put("sdp", str(f, "sdp").orEmpty()) })
            }
            "call_ice" -> op?.send(frame("webrtc_ice") {
                put("sos_id", c.sosId); put("candidate", str(f, "candidate"))
                put("sdpMid", str(f, "sdpMid")); put("sdpMLineIndex", f["sdpMLineIndex"] ?: JsonPrimitive(0))
            })
            "webrtc_bye" -> {
                if (c.caller == null) return
                c.caller = null; c.callOperator = null
                val bye = frame("webrtc_bye") { put("sos_id", c.sosId) }
                op?.send(bye) ?: toOperators(bye)
            }
        }
    }

    /** A device's plain connection (the app's Settings → connect): `identify` gets `welcome`, `ping` gets `pong`. */
    private inner class DeviceSocket : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val f = Json.parseToJsonElement(text).jsonObject
            when (str(f, "type")) {
                "identify" -> {
                    devices[webSocket] = str(f, "name").orEmpty()
                    webSocket.send(frame("welcome") { put("device_id", "device-${devices.size}"); put("connected_users", devices.size) })
                }
                "ping" -> webSocket.send(frame("pong") { put("timestamp", now()) })
            }
            Unit
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(lock) { devices.remove(webSocket); Unit }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = onClosed(webSocket, 0, "")
    }

    private inner class OperatorSocket(private val name: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) = synchronized(lock) {
            operators[webSocket] = name
            webSocket.send(frame("chats_init") { put("chats", JsonArray(chats.values.map { chatJson(it) })) })
            Unit
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val f = Json.parseToJsonElement(text).jsonObject
            val c = chats[str(f, "sos_id").orEmpty()] ?: return@synchronized
            val sdp = str(f, "sdp").orEmpty()
            when (str(f, "type")) {
                "claim" -> {
                    c.status = "claimed"; c.operator = name
                    c.user?.send(frame("claimed") { put("sos_id", c.sosId); put("operator_name", name) })
                    toOperators(frame("chat_updated") { put("chat", chatJson(c)) })
                }
                "release" -> if (c.operator == name) {
                    c.status = "open"; c.operator = null
                    c.user?.send(frame("operator_disconnected") { put("sos_id", c.sosId) })
                    toOperators(frame("chat_updated") { put("chat", chatJson(c)) })
                }
                "message" -> str(f, "text")?.takeIf { it.isNotBlank() }?.let { addMessage(c, "operator", name, it, except = webSocket) }
                "webrtc_offer" -> {
                    c.callOperator = webSocket
                    if (c.caller == null) { c.caller = "operator"; c.answered = false }
                    else if (sdp.isBlank()) return@synchronized
                    c.user?.send(if (sdp.isBlank()) frame("call_offer") { put("sos_id", c.sosId); put("operator_name", name) }
                        else frame("webrtc_offer") { put("sos_id", c.sosId); put("sdp", sdp); put("operator_name", name) })
                }
                "webrtc_answer" -> {
                    c.callOperator = webSocket; c.answered = true
                    c.user?.send(if (sdp.isBlank()) frame("call_answer") { put("sos_id", c.sosId) }
                        else frame("webrtc_answer") { put("sos_id", c.sosId); put("sdp", sdp) })
                }
                "webrtc_ice" -> c.user?.send(frame("webrtc_ice") {
                    put("sos_id", c.sosId); put("candidate", str(f, "candidate"))
                    put("sdpMid", str(f, "sdpMid")); put("sdpMLineIndex", f["sdpMLineIndex"] ?: JsonPrimitive(0))
                })
                "webrtc_bye" -> {
                    if (c.caller == null) return@synchronized
                    val rejected = c.caller == "user" && !c.answered
                    c.caller = null; c.callOperator = null
                    c.user?.send(frame(if (rejected) "call_reject" else "call_end") { put("sos_id", c.sosId) })
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = synchronized(lock) {
            chats.values.firstOrNull { it.callOperator == webSocket }?.user?.send(bytes)
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(lock) { operators.remove(webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
            synchronized(lock) { operators.remove(webSocket) }
        }
    }

    // ── Helpers ──

    private fun addMessage(c: Chat, kind: String, sender: String, text: String, except: WebSocket? = null,
                           extra: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {}) {
        val msg = obj {
            put("id", nextMessage++); put("sender_kind", kind); put("sender_name", sender)
            put("text", text); put("created_at", now()); extra()
        }
        c.messages += msg
        val f = frame("message") { put("sos_id", c.sosId); put("message", msg) }
        c.user?.send(f)
        toOperators(f, except)
    }

    private fun endDispatch(c: Chat, result: String) = synchronized(lock) {
        val cd = c.countdown ?: return@synchronized
        cd.cancel(false)
        c.countdown = null
        c.user?.send(frame("dispatch_countdown_end") { put("sos_id", c.sosId); put("result", result) })
        toOperators(frame("dispatch_countdown_end") { put("sos_id", c.sosId); put("result", result) })
    }

    private fun chatJson(c: Chat) = obj {
        put("sos_id", c.sosId); put("username", c.username); put("user_id", c.userId)
        put("operator_name", c.operator); put("status", c.status); put("user_active", c.user != null)
        put("created_at", c.createdAt)
        c.messages.lastOrNull()?.let { put("last_message", it["text"]!!); put("last_message_at", it["created_at"]!!) }
        c.lat?.let { put("lat", it) }
        c.lon?.let { put("lon", it) }
        put("user_profile", c.profile.toString())
    }

    private fun toOperators(text: String, except: WebSocket? = null) =
        operators.keys.filter { it != except }.forEach { it.send(text) }

    private fun now() = System.currentTimeMillis() / 1000.0
    private fun str(o: JsonObject, key: String) = (o[key] as? JsonPrimitive)?.contentOrNull
    private fun obj(b: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) = buildJsonObject(b)
    private fun frame(type: String, b: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
        buildJsonObject { put("type", type); b() }.toString()
    private fun json(code: Int, o: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(o.toString())
    private fun bytes(mime: String, b: ByteArray) =
        MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(b))
    private fun notFound() = json(404, obj { put("error", "not_found") })

    companion object {
        /** Starts a server on a free port of 127.0.0.1 (tests). */
        fun start(): StubServer = StubServer().start()

        /** `main [port] [apk versionCode versionName]`: serves until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = StubServer().start(args.getOrNull(0)?.toInt() ?: 8080)
            if (args.size >= 3) s.publishUpdate(args[2].toLong(), args.getOrElse(3) { args[2] }, "", File(args[1]).readBytes())
            println("[stub-server] listening: server URL ${s.wsUrl} (OTP worker ${s.httpUrl})")
            Thread.currentThread().join()
        }
    }
}
