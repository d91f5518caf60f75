/*
 * Creates a chat session over HTTP, then opens the user WebSocket for it, as an extension on
 * PrirotraClient. The JSON payload is posted to /api/chats, and the response either throws
 * UserBannedException, yields null, or supplies an sos_id. That id, the base URLs and
 * autoReconnect are written onto the client before doConnectWs is called. Any other exception is
 * logged and turned into null.
 */
package com.prirotra.sar.data.remote

import android.util.Log
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * POST `/api/chats` -> sos_id -> connect user WS.
 * Returns the sos_id, or null on failure; a ban is thrown as [UserBannedException].
 */
internal suspend fun PrirotraClient.connectAsUserAttempt(
    httpBase: String,
    baseWsUrl: String,
    username: String,
    latitude: Double?,
    longitude: Double?,
    userProfile: Map<String, String>?,
): String? {
    return try {
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val payload = buildJsonObject {
            put("username", username)
            // Coordinates are sent only as a pair, so a lone latitude or longitude is dropped.
            if (latitude != null && longitude != null) {
                put("lat", latitude)
                put("lon", longitude)
            }
            if (!userProfile.isNullOrEmpty()) {
                put(
                    "user_profile",
                    buildJsonObject {
                        for ((k, v) in userProfile) {
                            // Blank values are skipped, so if every value is blank an empty
                            // user_profile object is still sent.
                            if (v.isNotBlank()) put(k, v)
                        }
                    },
                )
            }
        }.toString()
        val body = payload.toRequestBody(mediaType)
        val req = Request.Builder().url("$httpBase/api/chats").post(body).build()
        val resp = httpClient.newCall(req).execute()
        // The body is read in full before the response is closed, and the status checks below
        // still work on the closed response.
        val txt = resp.body?.string().orEmpty().also { resp.close() }
        // A ban is recognised only by status 403 together with the text user_banned, and a
        // missing, blank or unparsable detail.reason becomes a null reason.
        if (resp.code == 403 && txt.contains("user_banned")) {
            val reason = runCatching {
                val obj = Json.parseToJsonElement(txt).jsonObject
                obj["detail"]?.jsonObject?.get("reason")?.jsonPrimitive?.contentOrNull
            }.getOrNull()?.takeIf { it.isNotBlank() }
            throw UserBannedException(reason)
        }
        if (!resp.isSuccessful) {
            Log.w("PrirotraClient", "POST /api/chats failed: ${resp.code} $txt")
            return null
        }
        val root = Json.parseToJsonElement(txt).jsonObject
        // A missing or blank sos_id counts as failure, and the return inside run exits the whole
        // function with null.
        val sosId = root["sos_id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: run {
                Log.w("PrirotraClient", "No sos_id in /api/chats response: $txt")
                return null
            }
        // Client state is set before doConnectWs is called with no arguments.
        currentSosId = sosId
        httpBaseUrl = httpBase
        currentWsUrl =
            "${baseWsUrl.trimEnd('/')}/ws/user/${URLEncoder.encode(sosId, "UTF-8")}/${URLEncoder.encode(username, "UTF-8")}"
        currentHost = ""
        autoReconnect = true
        doConnectWs()
        sosId
    } catch (e: UserBannedException) {
        // A ban is rethrown so the generic handler below cannot turn it into null.
        throw e
    } catch (e: Exception) {
        Log.w("PrirotraClient", "connectAsUser failed: ${e.message}")
        null
    }
}
