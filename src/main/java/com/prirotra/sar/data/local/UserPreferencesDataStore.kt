/*
 * Stores app settings, auth identifiers and the user profile in one Preferences DataStore. Each
 * setting is exposed as a Flow mapped from the shared data stream, so collectors re-emit whenever
 * any key changes. Each setter is a suspend edit that writes its keys atomically. Missing keys
 * fall back to defaults inside the map and are not written, so a default reaches storage only once
 * a setter runs. The profile is kept as JSON text in a global slot and in per-user slots keyed by
 * user id; saveUserProfileForUser writes both, so the two readers stay in agreement.
 */
package com.prirotra.sar.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.prirotra.sar.data.model.GestureType
import com.prirotra.sar.data.model.UserProfile
import com.prirotra.sar.data.remote.OtpService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * Holds no mutable state of its own; every value is read from and written to the DataStore.
 */
class UserPreferencesDataStore(private val context: Context) {

    /**
     * ignoreUnknownKeys lets stored profile JSON that carries fields UserProfile does not declare
     * still decode instead of throwing.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    // ── User Profile ─────────────────────────────────────────────────────────
    val userProfile: Flow<UserProfile> = context.dataStore.data.map { prefs ->
        val raw = prefs[Keys.USER_PROFILE]
        // A missing key and an undecodable value both yield a default UserProfile, so collectors
        // never receive an exception from bad stored data.
        if (raw != null) {
            try { json.decodeFromString(UserProfile.serializer(), raw) }
            catch (_: Exception) { UserProfile() }
        } else UserProfile()
    }

    /**
     * Writes only the global slot and leaves per-user slots unchanged, so currentProfile may still
     * prefer a filled-in scoped slot over this edit.
     */
    suspend fun saveUserProfile(profile: UserProfile) {
        context.dataStore.edit { prefs ->
            prefs[Keys.USER_PROFILE] = json.encodeToString(UserProfile.serializer(), profile)
        }
    }

    // ── Gestures ─────────────────────────────────────────────────────────────
    val gestureSettings: Flow<Map<GestureType, Boolean>> = context.dataStore.data.map { prefs ->
        GestureType.entries.associateWith { gesture ->
            prefs[booleanPreferencesKey(gesture.name)] ?: true // all enabled by default
        }
    }

    /**
     * The key is built from the enum constant's name, so renaming a GestureType constant orphans
     * its stored value and that gesture reads as enabled again.
     */
    suspend fun setGestureEnabled(gesture: GestureType, enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[booleanPreferencesKey(gesture.name)] = enabled
        }
    }

    // ── Server Settings ───────────────────────────────────────────────────────
    val serverHost: Flow<String> = context.dataStore.data.map { it[Keys.SERVER_HOST] ?: "192.168.1.100" }
    val serverPort: Flow<Int> = context.dataStore.data.map { it[Keys.SERVER_PORT] ?: 8080 }
    val serverWsUrl: Flow<String> = context.dataStore.data.map { it[Keys.SERVER_WS_URL] ?: "" }

    /**
     * Host, port and URL are stored exactly as given, with no validation, so a blank host or an
     * out-of-range port is written unchanged.
     */
    suspend fun setServerHost(host: String) { context.dataStore.edit { it[Keys.SERVER_HOST] = host } }
    suspend fun setServerPort(port: Int) { context.dataStore.edit { it[Keys.SERVER_PORT] = port } }
    suspend fun setServerWsUrl(url: String) { context.dataStore.edit { it[Keys.SERVER_WS_URL] = url } }

    /** Base URL of the OTP mail worker; OtpService.WORKER_URL until one is stored. */
    val otpWorkerUrl: Flow<String> = context.dataStore.data.map { it[Keys.OTP_WORKER_URL] ?: OtpService.WORKER_URL }
    suspend fun setOtpWorkerUrl(url: String) { context.dataStore.edit { it[Keys.OTP_WORKER_URL] = url } }

    // ── Countdown ─────────────────────────────────────────────────────────────
    val countdownSeconds: Flow<Int> = context.dataStore.data.map { it[Keys.COUNTDOWN_SECONDS] ?: 5 }
    /**
     * There is no range check, so zero or negative seconds are stored as given.
     */
    suspend fun setCountdownSeconds(seconds: Int) { context.dataStore.edit { it[Keys.COUNTDOWN_SECONDS] = seconds } }

    // ── Language ──────────────────────────────────────────────────────────────
    val language: Flow<String> = context.dataStore.data.map { it[Keys.LANGUAGE] ?: "en" }
    /**
     * Also sets LANGUAGE_CHOSEN (through the MutablePreferences.setLanguage edit), as
     * setProfilePending(true) does; no method here clears it.
     */
    suspend fun setLanguage(lang: String) { context.dataStore.edit { it.setLanguage(lang) } }

    /** True once the user has chosen a language */
    val languageChosen: Flow<Boolean> = context.dataStore.data.map { it[Keys.LANGUAGE_CHOSEN] ?: false }

    /** True while the profile form is incomplete */
    val profilePending: Flow<Boolean> = context.dataStore.data.map { it[Keys.PROFILE_PENDING] ?: false }
    /**
     * Passing false clears the pending flag but leaves LANGUAGE_CHOSEN as it was, so once it is
     * true it stays true.
     */
    suspend fun setProfilePending(pending: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[Keys.PROFILE_PENDING] = pending
            if (pending) prefs[Keys.LANGUAGE_CHOSEN] = true  // mark chosen if name submitted
        }
    }

    // ── Sound ─────────────────────────────────────────────────────────────────
    val soundEnabled: Flow<Boolean> = context.dataStore.data.map { it[Keys.SOUND_ENABLED] ?: true }
    suspend fun setSoundEnabled(enabled: Boolean) { context.dataStore.edit { it[Keys.SOUND_ENABLED] = enabled } }

    // ── Theme ─────────────────────────────────────────────────────────────────
    /** true = dark theme, false = light theme. Defaults to dark. */
    val darkTheme: Flow<Boolean> = context.dataStore.data.map { it[Keys.DARK_THEME] ?: true }
    suspend fun setDarkTheme(enabled: Boolean) { context.dataStore.edit { it[Keys.DARK_THEME] = enabled } }

    // ── Auth ──────────────────────────────────────────────────────────────────
    val authSessionToken: Flow<String> = AuthSessionTokenFlow(context.dataStore.data)
    /**
     * Each auth value reads "" until saved and becomes "" again when its save method receives
     * null.
     */
    val authProvider   : Flow<String> = AuthProviderFlow(context.dataStore.data)
    val authUserId     : Flow<String> = AuthUserIdFlow(context.dataStore.data)

    /**
     * Null removes the key rather than storing a placeholder, which the auth flows read as "".
     * The three auth saves are separate edits, so a collector can see a state where only
     * some of them have changed.
     */
    suspend fun saveAuthSessionToken(token: String?) {
        context.dataStore.edit { prefs ->
            if (token == null) prefs.remove(Keys.AUTH_SESSION_TOKEN)
            else               prefs[Keys.AUTH_SESSION_TOKEN] = token
        }
    }
    suspend fun saveAuthProvider(provider: String?) {
        context.dataStore.edit { prefs ->
            if (provider == null) prefs.remove(Keys.AUTH_PROVIDER)
            else                  prefs[Keys.AUTH_PROVIDER] = provider
        }
    }
    suspend fun saveAuthUserId(userId: String?) {
        context.dataStore.edit { prefs ->
            if (userId == null) prefs.remove(Keys.AUTH_USER_ID)
            else                prefs[Keys.AUTH_USER_ID] = userId
        }
    }

    /**
     * Returns a flow of the user profile scoped to a specific [userId].
     * Falls back to the global [userProfile] slot if no scoped slot has been saved.
     */
    fun userProfileFlow(userId: String): Flow<UserProfile> =
        context.dataStore.data.map { prefs ->
            val key = stringPreferencesKey("user_profile_$userId")
            // The slot for userId wins whenever it exists, even if it fails to decode; in that
            // case the result is a default profile and the global slot is not consulted.
            val raw = prefs[key]
            if (raw != null) {
                try { json.decodeFromString(UserProfile.serializer(), raw) }
                catch (_: Exception) { UserProfile() }
            } else {
                // Fallback: global profile slot
                val legacyRaw = prefs[Keys.USER_PROFILE]
                // Reached only when no scoped slot exists at all, for example a user whose profile
                // was saved only through saveUserProfile.
                if (legacyRaw != null) {
                    try { json.decodeFromString(UserProfile.serializer(), legacyRaw) }
                    catch (_: Exception) { UserProfile() }
                } else UserProfile()
            }
        }

    /**
     * Reads the profile for whichever userId is currently stored.
     */
    suspend fun currentProfile(): UserProfile {
        // Takes a single snapshot, so the user id and both slots are read from the same state.
        val prefs  = context.dataStore.data.first()
        // A missing id becomes the empty string, which the isNotBlank check below treats as having
        // no user.
        val uid    = prefs[Keys.AUTH_USER_ID] ?: ""
        // A decode failure becomes null here rather than a default profile, so a corrupt global
        // slot falls through to UserProfile() at the end.
        val legacy = prefs[Keys.USER_PROFILE]?.let {
            try { json.decodeFromString(UserProfile.serializer(), it) } catch (_: Exception) { null }
        }
        if (uid.isNotBlank()) {
            val key  = stringPreferencesKey("user_profile_$uid")
            val slot = prefs[key]?.let {
                try { json.decodeFromString(UserProfile.serializer(), it) } catch (_: Exception) { null }
            }
            // Prefer the uid-scoped slot only when it has real data (name/phone filled in).
            if (slot != null && (slot.fullName.isNotBlank() || slot.phoneNumber.isNotBlank()))
                // Example: if the scoped slot has a blank name and phone and the global slot has
                // name "A", the global profile is returned. Once the scoped slot has a phone
                // number set, it is returned instead.
                return slot
        }
        return legacy ?: UserProfile()
    }

    /**
     * Saves [profile] into BOTH the uid-scoped slot and the global slot so
     * both [userProfileFlow] and [currentProfile] always see the latest edit.
     */
    suspend fun saveUserProfileForUser(userId: String, profile: UserProfile) {
        val key = stringPreferencesKey("user_profile_$userId")
        context.dataStore.edit { prefs ->
            val encoded = json.encodeToString(UserProfile.serializer(), profile)
            // Both keys receive the same encoded string within one edit, so readers never see one
            // slot updated without the other.
            prefs[key]                = encoded
            prefs[Keys.USER_PROFILE]  = encoded  // keep global slot in sync
        }
    }

    /**
     * These strings are the stored key names, so changing one makes previously saved values
     * unreachable. Gesture keys are not listed here because they are derived from GestureType
     * names at runtime.
     */
    internal object Keys {
        val USER_PROFILE      = stringPreferencesKey("user_profile")
        val SERVER_HOST       = stringPreferencesKey("server_host")
        val SERVER_PORT       = intPreferencesKey("server_port")
        val SERVER_WS_URL     = stringPreferencesKey("server_ws_url")
        val OTP_WORKER_URL    = stringPreferencesKey("otp_worker_url")
        val COUNTDOWN_SECONDS = intPreferencesKey("countdown_seconds")
        val LANGUAGE          = stringPreferencesKey("language")
        val LANGUAGE_CHOSEN   = booleanPreferencesKey("language_chosen")
        // True while profile form is incomplete
        val PROFILE_PENDING   = booleanPreferencesKey("profile_pending")
        val GESTURE_SIM_VOL   = booleanPreferencesKey("gesture_simultaneous_volume_5x")
        val SOUND_ENABLED      = booleanPreferencesKey("sound_enabled")
        val DARK_THEME         = booleanPreferencesKey("dark_theme")
        val AUTH_SESSION_TOKEN = stringPreferencesKey("auth_session_token")
        val AUTH_PROVIDER      = stringPreferencesKey("auth_provider")
        val AUTH_USER_ID       = stringPreferencesKey("auth_user_id")
    }
}
