/*
 * Uploads image bytes over HTTP and reads the stored image's URL from the JSON reply.
 */
package com.prirotra.sar.data.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * POSTs the raw image bytes to /api/upload/{sosId}; the
 * `Content-Type` carries the given MIME type. Returns the `url`
 * field handed back by the server on success, or null on any
 * failure (transport, non-2xx, missing `url` field).
 */
internal suspend fun uploadImageBody(base: String, sosId: String, bytes: ByteArray, mime: String, client: PrirotraClient): String? {
    return runCatching {
        // toMediaTypeOrNull yields null for an unparseable MIME string, and the body then carries
        // no media type.
        val body: RequestBody = bytes.toRequestBody(mime.toMediaTypeOrNull())
        val request: Request = Request.Builder()
            .url(base.trimEnd('/') + "/api/upload/" + java.net.URLEncoder.encode(sosId, "UTF-8"))
            .post(body)
            .build()
        client.httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val text: String = response.body?.string().orEmpty()
            // A reply that is not a JSON object throws, and runCatching turns that into null.
            val obj: JsonObject = Json.parseToJsonElement(text).jsonObject
            // A url given as JSON null also yields null through contentOrNull.
            obj["url"]?.jsonPrimitive?.contentOrNull
        }
    }.getOrNull()
}
