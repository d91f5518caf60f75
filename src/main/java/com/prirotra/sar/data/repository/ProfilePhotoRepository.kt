/*
 * Keeps one profile picture per account on the phone and syncs it with the server's per-user photo
 * address. Each network method gets the HTTP base from the saved WebSocket address and builds
 * api/users/<email>/photo on it. It then runs a blocking OkHttp call on the IO dispatcher inside
 * runCatching, so errors come back as a failed Result instead of being thrown. Fetched or uploaded
 * bytes go through store into a file named from a hash of the email, and removals or an empty
 * server answer delete that file.
 */
package com.prirotra.sar.data.repository

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.prirotra.sar.data.local.UserPreferencesDataStore
import com.prirotra.sar.util.ProfilePhotoEncoder
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ProfilePhotoRepository(
    private val context: Context,
    private val dataStore: UserPreferencesDataStore
) {
    /**
     * The call timeout bounds the whole exchange, including reading the body, to 20 seconds.
     */
    private val httpClient = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    /** the picture kept on the phone for this account, or null when there is none */
    fun localFile(email: String): File?
        = fileFor(email).takeIf { it.isFile }

    /**
     * Fetch the account's current picture from the server and store it.
     * Returns the stored file, or null when the account has no picture.
     */
    suspend fun refresh(email: String): Result<File?> = withContext(Dispatchers.IO) {
        runCatching {
            val base = serverBase()
            val meta = httpClient
                .newCall(Request.Builder().url(photoUrl(base, email)).get().build())
                .execute()
                .use { response ->
                    if (!response.isSuccessful) throw IOException("server answered ${response.code}")
                    JSONObject(response.body?.string().orEmpty())
                }
            // isNull is checked first so that a JSON null is not read as text; a missing or null
            // photo_url becomes an empty string.
            val photoPath = meta.takeIf { !it.isNull("photo_url") }?.optString("photo_url").orEmpty()
            if (photoPath.isBlank()) {
                // No picture on the server, so any stale local copy is dropped and a successful
                // null is returned.
                fileFor(email).delete()
                return@runCatching null
            }
            val bytes = httpClient
                .newCall(Request.Builder().url(base.resolve(photoPath) ?: throw IOException("bad picture address")).get().build())
                .execute()
                .use { response ->
                    if (!response.isSuccessful) throw IOException("server answered ${response.code}")
                    response.body?.bytes() ?: throw IOException("empty picture")
                }
            store(email, bytes)
        }
    }

    /** Upload a picture for the account and keep the sent bytes on the phone. */
    suspend fun upload(email: String, uri: Uri): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            // The encoded JPEG is both sent and stored, so the local copy is exactly the uploaded
            // bytes.
            val jpeg = ProfilePhotoEncoder.encode(context, uri)
            val body = JSONObject().put("image_b64", Base64.encodeToString(jpeg, Base64.NO_WRAP))
                .toString()
                .toRequestBody("application/json".toMediaType())
            val base = serverBase()
            httpClient
                .newCall(Request.Builder().url(photoUrl(base, email)).post(body).build())
                .execute()
                .use { response ->
                    if (!response.isSuccessful) throw IOException("server answered ${response.code}")
                }
            // Stored only after the server accepted the upload.
            store(email, jpeg)
        }
    }

    /** Remove the account's picture from the server and the phone. */
    suspend fun remove(email: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val base = serverBase()
            httpClient
                .newCall(Request.Builder().url(photoUrl(base, email)).delete().build())
                .execute()
                .use { response ->
                    if (!response.isSuccessful) throw IOException("server answered ${response.code}")
                }
            // The local file is deleted only after the server agreed, and the delete result is
            // ignored, so a file that is already absent is fine.
            fileFor(email).delete()
            Unit
        }
    }

    /** the server's HTTP address, derived from the WebSocket address in settings */
    private suspend fun serverBase(): HttpUrl {
        val ws = dataStore.serverWsUrl.first()
        val http = ws
            .replace(Regex("^wss://"), "https://")
            .replace(Regex("^ws://"), "http://")
            .trim()
            .trimEnd('/')
        if (http.isBlank()) throw IOException("no server address")
        // toHttpUrl throws for text that is not an http or https address, and callers' runCatching
        // turns that into a failure.
        return http.toHttpUrl()
    }

    private fun photoUrl(base: HttpUrl, email: String): HttpUrl =
        base.newBuilder()
            .addPathSegments("api/users")
            .addPathSegment(email.trim())
            .addPathSegment("photo")
            .build()

    private fun store(email: String, bytes: ByteArray): File {
        val target = fileFor(email)
        // The temporary file sits in the same directory, so the rename never crosses filesystems.
        val tmp = File(target.parentFile, "${target.name}.new")
        tmp.writeBytes(bytes)
        // Write to a temporary file first, then rename it over the target;
        // if the rename fails, delete the target and try once more.
        if (!tmp.renameTo(target)) {
            target.delete()
            if (!tmp.renameTo(target)) throw IOException("cannot keep the picture on the phone")
        }
        return target
    }

    private fun fileFor(email: String): File {
        val key = MessageDigest.getInstance("SHA-256")
            .digest(email.trim().lowercase().toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(16)
        return File(context.filesDir, "profile_photo_$key.jpg")
    }
}
