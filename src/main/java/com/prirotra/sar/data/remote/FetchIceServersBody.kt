/*
 * Requests the server's ICE server list over HTTP and turns each JSON entry into a WebRTC ICE
 * server with optional credentials. Control runs from building the GET request, through the
 * blocking call and JSON parsing, to one builder per entry, and runCatching turns every exception
 * into null.
 */
package com.prirotra.sar.data.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import org.webrtc.PeerConnection

/**
 * PrirotraClient.fetchIceServers() — fetches /api/ice and parses the
 * `iceServers` array into PeerConnection.IceServer instances.
 * Returns null on any failure or when no usable server is listed.
 */
internal suspend fun fetchIceServersBody(base: String, client: PrirotraClient): List<PeerConnection.IceServer>? {
    // Any exception discards the whole list and yields null, for example a body or entry that is
    // not a JSON object, or a urls array holding an object.
    return runCatching {
        val request: Request = Request.Builder()
            .url(base.trimEnd('/') + "/api/ice")
            .get()
            .build()
        client.httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val body: String = response.body?.string().orEmpty()
            val obj: JsonObject = Json.parseToJsonElement(body).jsonObject
            val arr: JsonArray = obj["iceServers"]?.jsonArray ?: return null
            val servers: MutableList<PeerConnection.IceServer> = mutableListOf()
            for (el: kotlinx.serialization.json.JsonElement in arr) {
                val o: JsonObject = el.jsonObject
                val urlsEl: kotlinx.serialization.json.JsonElement? = o["urls"]
                // urls may be one string or an array of them, so "stun:a" becomes [stun:a]; any
                // other shape counts as empty.
                val urls: List<String> = when (urlsEl) {
                    is JsonArray -> urlsEl.map { it.jsonPrimitive.content }
                    is JsonPrimitive -> listOf(urlsEl.content)
                    else -> emptyList()
                }
                // An entry with no urls is skipped and does not fail the rest of the list.
                if (urls.isEmpty()) continue
                val builder: PeerConnection.IceServer.Builder = PeerConnection.IceServer.builder(urls)
                // A missing or JSON null username or credential leaves that builder field unset.
                o["username"]?.jsonPrimitive?.contentOrNull?.let { builder.setUsername(it) }
                o["credential"]?.jsonPrimitive?.contentOrNull?.let { builder.setPassword(it) }
                servers.add(builder.createIceServer())
            }
            // An array whose entries were all skipped yields null, never an empty list.
            if (servers.isEmpty()) null else servers
        }
    }.getOrNull()
}
