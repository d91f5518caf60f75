/*
 * Part of the rescue server's stand-in (StubServer.kt): an operator's side for tests, an OkHttp
 * WebSocket on /ws/operator/{name} that sends the frames the operator app sends (claim, message,
 * webrtc_*) and keeps every frame the server pushes to it.
 */
package com.prirotra.sar.stubserver

import java.net.URLEncoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

class StubOperator(server: StubServer, name: String = "Operator") {
    val frames = LinkedBlockingQueue<JsonObject>()
    val audio = LinkedBlockingQueue<ByteArray>()
    private val opened = LinkedBlockingQueue<Boolean>()
    private val ws: WebSocket = OkHttpClient().newWebSocket(
        Request.Builder().url("${server.wsUrl}/ws/operator/${URLEncoder.encode(name, "UTF-8").replace("+", "%20")}").build(),
        object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { opened.add(true) }
            override fun onMessage(webSocket: WebSocket, text: String) { frames.add(Json.parseToJsonElement(text).jsonObject) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { audio.add(bytes.toByteArray()) }
        },
    )

    init { check(opened.poll(10, TimeUnit.SECONDS) == true) { "operator socket not open" } }

    /** The next pushed frame of [type] (earlier frames of other types are dropped). */
    fun await(type: String, seconds: Long = 10): JsonObject {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            val f = frames.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS) ?: error("no $type frame")
            if (f["type"]?.jsonPrimitive?.contentOrNull == type) return f
        }
    }

    fun send(type: String, sosId: String, vararg fields: Pair<String, String>) {
        ws.send(buildJsonObject { put("type", type); put("sos_id", sosId); fields.forEach { (k, v) -> put(k, v) } }.toString())
    }

    fun claim(sosId: String) = send("claim", sosId)
    fun say(sosId: String, text: String) = send("message", sosId, "text" to text)
    fun sendAudio(bytes: ByteArray) { ws.send(bytes.toByteString()) }
    fun close() { ws.close(1000, null) }
}
