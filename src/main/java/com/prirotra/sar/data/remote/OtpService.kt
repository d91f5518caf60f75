/*
 * Sends and checks one-time email codes, choosing per call between a remote worker and an in-app
 * path. sendOtp and verifyOtp each reread the worker URL from the preferences store: a non-blank
 * URL routes to the worker endpoints, and a blank one routes to in-app generation with a direct
 * POST to the Resend email API. sendOtp must come first, since it stores the worker token or the
 * local code and expiry that verifyOtp needs, and it clears the failed-attempt counter and
 * lockout. verifyOtp counts failures from either path and blocks further checks for LOCKOUT_MS
 * after MAX_ATTEMPTS.
 */
package com.prirotra.sar.data.remote

import android.util.Log
import com.prirotra.sar.data.local.UserPreferencesDataStore
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * One-time email code service.
 *
 * Two modes:
 * 1. WORKER MODE: the worker at WORKER_URL sends the code and verifies it,
 *    using a token returned on send. WORKER_URL is the default of the store's otp_worker_url
 *    setting, read on each call, so a run can point it at its own worker.
 * 2. LOCAL MODE (used when the worker URL is blank): code generated in-app, sent via Resend directly
 *    and kept in memory until verified or expired.
 */
@Singleton
class OtpService @Inject constructor(private val prefs: UserPreferencesDataStore) {

    private val client = OkHttpClient()

    // --- Worker mode (server-side OTP) ---
    private var serverToken: String? = null
    /**
     * Replaced from preferences at the start of each sendOtp and verifyOtp call, before any
     * request is built from it.
     */
    private var workerUrl = WORKER_URL

    // --- Local mode fallback ---
    private var localCode: String? = null
    /**
     * Epoch millis after which the local code is rejected; at 0, any verify before a send fails as
     * expired.
     */
    private var localExpiry: Long = 0L

    // Rate limiting state
    private var failedAttempts = 0
    /**
     * Epoch millis until which verifyOtp refuses to check codes; 0 means unlocked.
     */
    private var lockedUntil = 0L

    val isLocked: Boolean get() = System.currentTimeMillis() < lockedUntil
    /**
     * Integer division rounds down, so 59,500 ms left gives 59; once the lock has passed, the
     * result is clamped to 0.
     */
    val remainingLockSeconds: Int
        get() = ((lockedUntil - System.currentTimeMillis()) / 1000).toInt().coerceAtLeast(0)

    /**
     * Send OTP to the given email.
     * Worker mode: sends request to the worker.
     * Local mode: generates code in-app, sends via Resend directly.
     */
    suspend fun sendOtp(email: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Requesting a new code lifts any lockout, so the lock only blocks verifying, not asking
        // for another code.
        failedAttempts = 0
        lockedUntil = 0L
        workerUrl = prefs.otpWorkerUrl.first()

        if (workerUrl.isNotBlank()) {
            sendViaWorker(email)
        } else {
            sendDirectly(email)
        }
    }

    /**
     * Verify OTP entered by user.
     * Worker mode: sends code and token to the worker for verification.
     * Local mode: compares with locally stored code.
     */
    suspend fun verifyOtp(email: String, code: String): Result<Unit> = withContext(Dispatchers.IO) {
        // A locked call returns before any network work and does not add to the failure count.
        if (isLocked) {
            return@withContext Result.failure(
                OtpError("Prea multe încercări. Așteaptă ${remainingLockSeconds} secunde.")
            )
        }

        workerUrl = prefs.otpWorkerUrl.first()
        val result = if (workerUrl.isNotBlank()) {
            verifyViaWorker(email, code)
        } else {
            verifyLocally(code)
        }

        if (result.isFailure) {
            // Any failure counts, including network and server errors, not only wrong codes; with
            // MAX_ATTEMPTS 5, the fifth failure sets a 60-second lock and replaces that path's
            // error with the request-a-new-code message.
            failedAttempts++
            if (failedAttempts >= MAX_ATTEMPTS) {
                lockedUntil = System.currentTimeMillis() + LOCKOUT_MS
                return@withContext Result.failure(
                    OtpError("Prea multe încercări greșite. Solicită un cod nou.")
                )
            }
        } else {
            // A success resets the count, so only consecutive failures lead to a lock.
            failedAttempts = 0
        }

        result
    }

    // --- Worker mode ---

    private suspend fun sendViaWorker(email: String): Result<Unit> {
        return try {
            val body = JSONObject().apply { put("email", email) }
                .toString().toRequestBody(JSON_MEDIA)
            val request = Request.Builder()
                .url("$workerUrl/send-otp")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""

            if (response.isSuccessful) {
                // A missing token field leaves serverToken null, so a later verifyViaWorker fails
                // with the no-active-code error; a non-JSON body throws and is reported by the
                // catch below.
                serverToken = JSONObject(responseBody).optString("token", null)
                Result.success(Unit)
            } else {
                Log.e("OtpService", "Worker send failed: ${response.code} $responseBody")
                Result.failure(OtpError("Eroare server: ${response.code}"))
            }
        } catch (e: Exception) {
            Log.e("OtpService", "Worker send error: ${e.message}", e)
            Result.failure(OtpError("Eroare de rețea: ${e.message}"))
        }
    }

    private suspend fun verifyViaWorker(email: String, code: String): Result<Unit> {
        // Without a token from a successful worker send, no verify request is made.
        val token = serverToken ?: return Result.failure(OtpError("Nu există un cod activ."))

        return try {
            val body = JSONObject().apply {
                put("email", email)
                put("code", code)
                put("token", token)
            }.toString().toRequestBody(JSON_MEDIA)

            val request = Request.Builder()
                .url("$workerUrl/verify-otp")
                .post(body)
                .build()

            // Only the status code is read; use closes the response afterwards.
            val status = client.newCall(request).execute().use { it.code }

            // 200 accepts, 401 means a wrong code and 410 an expired one; any other status is a
            // generic error, which verifyOtp still counts as a failed attempt.
            when (status) {
                200 -> Result.success(Unit)
                401 -> Result.failure(OtpError("Cod incorect. Verifică și încearcă din nou."))
                410 -> Result.failure(OtpError("Codul a expirat. Solicită un cod nou."))
                else -> Result.failure(OtpError("Eroare de verificare."))
            }
        } catch (e: Exception) {
            Log.e("OtpService", "Worker verify error", e)
            Result.failure(e)
        }
    }

    // --- Local mode fallback ---

    private suspend fun sendDirectly(email: String): Result<Unit> {
        return try {
            // Draws six digits from a secure random source; the range always yields 100000 to
            // 999999, so there is no leading zero.
            val code = (100000..999999).random(SecureRandom().asKotlinRandom()).toString()
            // Code and expiry are stored before the email goes out, so even a failed send replaces
            // any earlier code.
            localCode = code
            // 5 * 60 * 1000 = 300,000 ms, the five minutes stated in the email body.
            localExpiry = System.currentTimeMillis() + 5 * 60 * 1000L

            val json = JSONObject().apply {
                put("from", RESEND_FROM)
                put("to", email)
                put("subject", "PRIROTRA — Codul tău: $code")
                put("html", buildEmailHtml(code))
            }

            val body = json.toString().toRequestBody(JSON_MEDIA)
            val request = Request.Builder()
                .url("https://api.resend.com/emails")
                .addHeader("Authorization", "Bearer $RESEND_API_KEY")
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                response.close()
                Result.success(Unit)
            } else {
                val err = response.body?.string() ?: "Unknown error"
                Result.failure(Exception("Resend error ${response.code}: $err"))
            }
        } catch (e: Exception) {
            Log.e("OtpService", "Direct send error", e)
            Result.failure(e)
        }
    }

    private fun verifyLocally(code: String): Result<Unit> {
        // Expiry is checked first, so a correct code entered after five minutes is still rejected.
        if (System.currentTimeMillis() > localExpiry) {
            return Result.failure(OtpError("Codul a expirat. Solicită un cod nou."))
        }
        return if (code == localCode) {
            // Clearing on success makes the code single-use; verifying it again fails as
            // incorrect.
            localCode = null
            Result.success(Unit)
        } else {
            Result.failure(OtpError("Cod incorect. Verifică și încearcă din nou."))
        }
    }

    /**
     * Builds an inline-styled HTML body that shows the code in large, spaced type; trimIndent
     * strips the shared leading indentation.
     */
    private fun buildEmailHtml(code: String) = """
        <div style="font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; max-width: 400px; margin: 0 auto; padding: 40px 20px;">
            <h2 style="color: #2D1F1A; margin-bottom: 8px;">PRIROTRA</h2>
            <p style="color: #9B857D; font-size: 14px;">Codul tău de verificare:</p>
            <div style="background: #FFF3EC; border-radius: 12px; padding: 24px; text-align: center; margin: 20px 0;">
                <span style="font-size: 32px; font-weight: bold; letter-spacing: 8px; color: #D4603A;">$code</span>
            </div>
            <p style="color: #9B857D; font-size: 13px;">Codul expiră în 5 minute. Dacă nu ai solicitat acest cod, ignoră acest email.</p>
        </div>
    """.trimIndent()

    companion object {
        const val WORKER_URL = "https://otp-worker.example"
        const val RESEND_API_KEY = ""
        const val RESEND_FROM = "PRIROTRA <onboarding@resend.dev>"
        // Five consecutive failed verifies trigger a lock of 60,000 ms, one minute.
        const val MAX_ATTEMPTS = 5
        const val LOCKOUT_MS = 60_000L
        private val JSON_MEDIA = "application/json".toMediaType()
    }

    /**
     * Carries the user-facing message for OTP failures; network errors from verifyViaWorker and
     * sendDirectly are passed on as other exception types instead.
     */
    class OtpError(message: String) : Exception(message)
}
