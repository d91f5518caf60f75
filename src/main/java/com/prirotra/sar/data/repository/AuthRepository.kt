/*
 * Signs users in and up through Firebase Authentication with email/password or a Google ID token,
 * and mirrors the session into UserPreferencesDataStore. Each successful sign-in writes a provider
 * tag, a "firebase:"-prefixed session token and the UID. It then posts the account to the
 * backend's register endpoint. The sign-in paths also check whether the stored profile has its
 * four required fields, and if not they set profilePending and return NeedsProfile. Backend calls
 * build an http(s) base URL from the stored WebSocket URL; their failures are logged and
 * swallowed, so the backend never decides the auth result. signOut clears only the three session
 * keys and leaves the per-UID profile data in place.
 */
package com.prirotra.sar.data.repository

import android.content.Context
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.prirotra.sar.data.local.UserPreferencesDataStore
import com.prirotra.sar.data.model.UserProfile
import com.prirotra.sar.data.remote.GOOGLE_WEB_CLIENT_ID
import java.net.URLEncoder
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

@Singleton
class AuthRepository @Inject constructor(
    internal val dataStore: UserPreferencesDataStore
) {
    /**
     * The default Firebase instance; currentEmail and currentFirebaseUser read its live user, not
     * the DataStore copy.
     */
    private val firebaseAuth = FirebaseAuth.getInstance()

    /**
     * Login state comes from the stored token, not from Firebase, so writing "" in signOut flips
     * this to false.
     */
    val isLoggedIn: Flow<Boolean> = dataStore.authSessionToken.map { it.isNotBlank() }
    val authProvider: Flow<String> = dataStore.authProvider
    val profilePending: Flow<Boolean> = dataStore.profilePending

    /** Firebase UID — used to namespace per-user profile data. Empty when logged out. */
    val authUserId: Flow<String> = dataStore.authUserId

    /**
     * Empty both when nobody is signed in and when the signed-in user has no email.
     */
    val currentEmail: String get() = firebaseAuth.currentUser?.email ?: ""
    val currentFirebaseUser: FirebaseUser? get() = firebaseAuth.currentUser

    // ── Email / password sign-up ──────────────────────────────────────────────

    suspend fun signUpWithEmailPassword(email: String, password: String): AuthResult {
        return try {
            // await suspends on the Firebase Task and rethrows its failure, which the catch below
            // turns into a Romanian message.
            val result = firebaseAuth.createUserWithEmailAndPassword(email, password).await()
            val user = result.user ?: return AuthResult.Error("Înregistrare eșuată")
            // A freshly created account has no profile yet, so the pending flag is set without
            // checking completeness.
            dataStore.setProfilePending(true)
            dataStore.saveAuthProvider("firebase_email")
            // Token is "firebase:" plus the UID, e.g. UID abc gives "firebase:abc"; any non-blank
            // value counts as logged in.
            dataStore.saveAuthSessionToken("firebase:" + user.uid)
            dataStore.saveAuthUserId(user.uid)
            // Falls back to the typed email if Firebase returns none; a null name reaches the
            // server as "".
            registerAccountOnServer(user.email ?: email, user.uid, null)
            AuthResult.Success
        } catch (e: Exception) {
            Log.e("AuthRepo", "signUpWithEmailPassword error", e)
            AuthResult.Error(parseFirebaseAuthError(e))
        }
    }

    suspend fun sendEmailVerificationLink() {
        // Does nothing when no user is signed in; a failure is only logged, so the caller gets no
        // signal either way.
        try {
            firebaseAuth.currentUser?.sendEmailVerification()?.await()
        } catch (e: Exception) {
            Log.w("AuthRepo", "sendEmailVerification failed: ${e.message}")
        }
    }

    // ── Email / password sign-in ──────────────────────────────────────────────

    suspend fun signInWithEmailPassword(email: String, password: String): AuthResult {
        return try {
            val result = firebaseAuth.signInWithEmailAndPassword(email, password).await()
            val user = result.user ?: return AuthResult.Error("Autentificare eșuată")
            dataStore.saveAuthProvider("firebase_email")
            dataStore.saveAuthSessionToken("firebase:" + user.uid)
            dataStore.saveAuthUserId(user.uid)
            registerAccountOnServer(user.email ?: email, user.uid, null)
            // Checked only after the session keys are written; the stored name, possibly blank, is
            // passed on so the profile screen can prefill it.
            if (profileIncomplete()) {
                dataStore.setProfilePending(true)
                AuthResult.NeedsProfile(user.uid, dataStore.currentProfile().fullName)
            } else {
                AuthResult.Success
            }
        } catch (e: Exception) {
            Log.e("AuthRepo", "signInWithEmailPassword error", e)
            AuthResult.Error(parseFirebaseAuthError(e))
        }
    }

    // ── Profile completeness check ────────────────────────────────────────────

    private suspend fun profileIncomplete(): Boolean {
        val p = dataStore.currentProfile()
        // Any one of these four blank makes the profile incomplete; blood type, contacts and the
        // other fields are not required.
        return p.fullName.isBlank() || p.phoneNumber.isBlank() ||
               p.dateOfBirth.isBlank() || p.gender.isBlank()
    }

    suspend fun setProfilePending(pending: Boolean) {
        dataStore.setProfilePending(pending)
    }

    // ── Password reset ────────────────────────────────────────────────────────

    suspend fun sendPasswordReset(email: String): AuthResult {
        return try {
            firebaseAuth.sendPasswordResetEmail(email).await()
            // Success is reported as NeedsVerification with an empty string rather than as
            // Success.
            AuthResult.NeedsVerification("")
        } catch (e: Exception) {
            Log.e("AuthRepo", "sendPasswordReset error", e)
            AuthResult.Error(parseFirebaseAuthError(e))
        }
    }

    // ── Google Sign-In via Credential Manager ─────────────────────────────────

    suspend fun signInWithGoogle(context: Context): AuthResult {
        return try {
            val credentialManager = CredentialManager.create(context)
            // Passing false offers every Google account on the device, not only ones used before;
            // the server client ID is what makes the returned ID token usable by Firebase.
            val googleIdOption = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(GOOGLE_WEB_CLIENT_ID)
                .build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()
            val result = credentialManager.getCredential(context, request)
            // Throws if the returned credential is not a Google ID token; that lands in the
            // generic catch below.
            val googleCredential = GoogleIdTokenCredential.createFrom(result.credential.data)
            val idToken = googleCredential.idToken
            // Full name from Google if available — used to pre-populate the profile
            val googleDisplayName = googleCredential.displayName
                ?: "${googleCredential.givenName ?: ""} ${googleCredential.familyName ?: ""}".trim()

            val firebaseCredential = GoogleAuthProvider.getCredential(idToken, null)
            val authResult = firebaseAuth.signInWithCredential(firebaseCredential).await()
            val user = authResult.user ?: return AuthResult.Error("Autentificare eșuată")
            // A missing additionalUserInfo counts as a returning user.
            val isNewUser = authResult.additionalUserInfo?.isNewUser == true
            // New users always go through the profile flow
            if (isNewUser) dataStore.setProfilePending(true)
            dataStore.saveAuthProvider("firebase_google")
            dataStore.saveAuthSessionToken("firebase:" + user.uid)
            dataStore.saveAuthUserId(user.uid)
            // A blank Google name is sent as null, which registerAccountOnServer writes as "".
            registerAccountOnServer(user.email ?: "", user.uid, googleDisplayName.ifBlank { null })
            // Branch order matters: a new user always gets NeedsProfile, and only returning users
            // reach the completeness check.
            when {
                isNewUser -> {
                    // Pre-populate the profile with the Google name
                    if (googleDisplayName.isNotEmpty()) {
                        // Only fullName is set; every other field keeps the UserProfile defaults.
                        dataStore.saveUserProfileForUser(user.uid, UserProfile(fullName = googleDisplayName))
                    }
                    AuthResult.NeedsProfile(user.uid, googleDisplayName)
                }
                profileIncomplete() -> {
                    dataStore.setProfilePending(true)
                    val existingName = dataStore.currentProfile().fullName
                    // A stored name wins over the Google name; the Google name is used only when
                    // the stored one is blank.
                    AuthResult.NeedsProfile(user.uid, existingName.ifBlank { googleDisplayName })
                }
                else -> AuthResult.Success
            }
        } catch (e: GetCredentialException) {
            // Cancellation gets its own short message and is not logged as an error.
            if (e.type == "android.credentials.GetCredentialException.TYPE_USER_CANCELED") {
                AuthResult.Error("Autentificarea a fost anulată.")
            } else {
                Log.e("AuthRepo", "Credential error", e)
                AuthResult.Error("Autentificarea Google a eșuat. Asigură-te că ai un cont Google pe dispozitiv.")
            }
        } catch (e: Exception) {
            Log.e("AuthRepo", "Google sign-in error", e)
            AuthResult.Error("Eroare la autentificarea Google: ${e.localizedMessage}")
        }
    }

    // ── Profile persistence ───────────────────────────────────────────────────

    /** Save profile to DataStore (namespaced) and sync to the backend server. */
    suspend fun saveUserProfile(userId: String, profile: UserProfile) {
        // The DataStore write completes before the server sync starts.
        if (userId.isNotBlank()) {
            // A blank userId skips the local write, but the server sync below still runs.
            dataStore.saveUserProfileForUser(userId, profile)
        }

        // Without a signed-in user that has an email there is no endpoint key, so the sync is
        // skipped.
        val email = firebaseAuth.currentUser?.email ?: return
        syncProfileToServer(email, profile)
    }

    private suspend fun registerAccountOnServer(email: String, uid: String, name: String?) {
        // Runs the blocking OkHttp call on the IO dispatcher; any failure is logged and never
        // reaches sign-in.
        withContext(Dispatchers.IO) {
            try {
                val baseUrl = dataStore.serverWsUrl.first()
                    .replace(Regex("^wss://"), "https://")
                    .replace(Regex("^ws://"), "http://")
                    .trimEnd('/')
                val bodyJson = JSONObject().apply {
                    put("email", email); put("firebase_uid", uid); put("full_name", name ?: "")
                }.toString()
                val request = Request.Builder()
                    .url("$baseUrl/api/users/register")
                    .post(bodyJson.toRequestBody("application/json".toMediaType()))
                    .build()
                // The response is closed without checking its status, so a non-2xx reply is as
                // silent as a network error.
                httpClient.newCall(request).execute().close()
            } catch (e: Exception) {
                Log.w("AuthRepo", "registerAccountOnServer non-fatal: ${e.message}")
            }
        }
    }

    suspend fun syncProfileToServer(email: String, profile: UserProfile): Unit = withContext(Dispatchers.IO) {
        try {
            val baseUrl = dataStore.serverWsUrl.first()
                .replace(Regex("^wss://"), "https://")
                .replace(Regex("^ws://"), "http://")
                .trimEnd('/')
            // Only the first emergency contact is sent; with none, both emergency fields go out as
            // "".
            val ec = profile.emergencyContacts.firstOrNull()
            val bodyJson = JSONObject().apply {
                put("full_name", profile.fullName); put("phone", profile.phoneNumber)
                put("blood_type", profile.bloodType); put("allergies", profile.allergies)
                put("conditions", profile.medicalConditions); put("medications", profile.medications)
                put("emergency_name", ec?.name ?: "")
                put("emergency_phone", ec?.phone ?: "")
                put("notes", profile.notes)
                put("date_of_birth", profile.dateOfBirth); put("gender", profile.gender)
            }.toString()
            val request = Request.Builder()
                .url("$baseUrl/api/users/${URLEncoder.encode(email.trim(), "UTF-8")}/profile")
                .post(bodyJson.toRequestBody("application/json".toMediaType()))
                .build()
            httpClient.newCall(request).execute().close()
        } catch (e: Exception) {
            Log.w("AuthRepo", "syncProfileToServer non-fatal: ${e.message}")
        }
    }

    /**
     * One client shared by both server calls; as a property it is set up at construction, before
     * any method can run.
     */
    internal val httpClient = OkHttpClient()

    // ── Sign out ──────────────────────────────────────────────────────────────

    suspend fun signOut() {
        // Firebase is signed out first; the emptied token then makes isLoggedIn emit false.
        firebaseAuth.signOut()
        // Clear only session-level keys — profile is namespaced per UID and must be kept.
        dataStore.saveAuthSessionToken("")
        dataStore.saveAuthProvider("")
        dataStore.saveAuthUserId("")
    }

    // ── Error parsing ─────────────────────────────────────────────────────────

    private fun parseFirebaseAuthError(e: Exception): String {
        // A null message becomes "", which matches nothing and yields "Eroare: ".
        val msg = e.message ?: ""
        // Matches substrings of Firebase's English messages or error codes; the first matching
        // branch wins, so order matters.
        return when {
            msg.contains("email address is already in use") ->
                "Adresa de email este deja folosită. Autentifică-te sau resetează parola."
            msg.contains("no user record") || msg.contains("password is invalid") || msg.contains("INVALID_LOGIN_CREDENTIALS") ->
                "Email sau parolă incorectă."
            msg.contains("badly formatted") || msg.contains("INVALID_EMAIL") ->
                "Adresa de email nu este validă."
            msg.contains("password should be at least") || msg.contains("WEAK_PASSWORD") ->
                "Parola trebuie să aibă cel puțin 6 caractere."
            msg.contains("network error") || msg.contains("Unable to resolve host") ->
                "Eroare de rețea. Verifică conexiunea la internet."
            msg.contains("no such user") || msg.contains("USER_NOT_FOUND") ->
                "Nu există niciun cont cu această adresă de email."
            // Only this check ignores case; every other branch matches case-sensitively.
            msg.lowercase(Locale.ROOT).contains("too many requests") || msg.contains("TOO_MANY_ATTEMPTS") ->
                "Prea multe încercări. Așteaptă câteva minute și încearcă din nou."
            else -> "Eroare: $msg"
        }
    }
}
