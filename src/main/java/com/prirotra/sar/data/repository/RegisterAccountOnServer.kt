/*
 * Posts the account's email, uid and optional name as JSON to the backend's register endpoint on
 * the IO dispatcher, with the HTTP base taken from the stored WebSocket URL. Any exception is
 * logged and swallowed, so callers never see a failure.
 */
package com.prirotra.sar.data.repository

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Registers the signed-in account with the backend; failures are only logged. */
internal suspend fun AuthRepository.registerAccountOnServer(
    email: String,
    uid: String,
    name: String?,
) = withContext(Dispatchers.IO) {
    // A blank email returns before any storage read or network call.
    if (email.isBlank()) return@withContext
    try {
        val wsUrl = dataStore.serverWsUrl.first()
        // Derive the HTTP base from the WebSocket URL
        val httpBase = wsUrl
            .replace(Regex("^wss://"), "https://")
            .replace(Regex("^ws://"), "http://")
            .trimEnd('/')
        val body = JSONObject().apply {
            put("email", email.trim())
            put("uid", uid)
            if (!name.isNullOrBlank()) put("name", name)
        }
        val req = Request.Builder()
            .url("$httpBase/api/accounts/register")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // Uses a copy of the shared client with a five-second call timeout; the response is closed
        // unread, so its status is never checked.
        httpClient.newBuilder()
            .callTimeout(5, TimeUnit.SECONDS)
            .build()
            .newCall(req)
            .execute()
            .close()
    } catch (e: Exception) {
        Log.w("AuthRepo", "registerAccountOnServer failed: ${e.message}")
    }
}
