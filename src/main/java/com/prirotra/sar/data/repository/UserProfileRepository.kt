/*
 * Passes profile, gesture, server and app settings straight through to UserPreferencesDataStore,
 * adding no logic of its own. Reads are the store's flows exposed as properties. Writes are
 * suspend functions that forward one value each. Some profile calls work on the current user and
 * others take an explicit userId.
 */
package com.prirotra.sar.data.repository

import com.prirotra.sar.data.local.UserPreferencesDataStore
import com.prirotra.sar.data.model.GestureType
import com.prirotra.sar.data.model.UserProfile
import kotlinx.coroutines.flow.Flow

/** Profile, gesture prefs, server and app settings. */
class UserProfileRepository(private val dataStore: UserPreferencesDataStore) {

    /**
     * Each property holds the store's own flow, read once at construction, so collectors see
     * exactly what the store emits, with no caching here.
     */
    val userProfile: Flow<UserProfile> = dataStore.userProfile
    val authUserId: Flow<String> = dataStore.authUserId
    val languageChosen: Flow<Boolean> = dataStore.languageChosen
    val gestureSettings: Flow<Map<GestureType, Boolean>> = dataStore.gestureSettings
    val serverHost: Flow<String> = dataStore.serverHost
    val serverPort: Flow<Int> = dataStore.serverPort
    /**
     * AuthRepository.registerAccountOnServer reads this URL, not serverHost or serverPort, to
     * build its HTTP base.
     */
    val serverWsUrl: Flow<String> = dataStore.serverWsUrl
    val countdownSeconds: Flow<Int> = dataStore.countdownSeconds
    val language: Flow<String> = dataStore.language
    val soundEnabled: Flow<Boolean> = dataStore.soundEnabled
    val darkTheme: Flow<Boolean> = dataStore.darkTheme

    suspend fun currentProfile() = dataStore.currentProfile()
    /**
     * Keyed by userId, unlike currentProfile and saveProfile, which take no id.
     */
    fun userProfileFlow(userId: String) = dataStore.userProfileFlow(userId)
    suspend fun saveProfileForUser(userId: String, profile: UserProfile) {
        dataStore.saveUserProfileForUser(userId, profile)
    }
    /**
     * This setter takes only a Boolean, so this class cannot set darkTheme back to null.
     */
    suspend fun setDarkTheme(enabled: Boolean) {
        dataStore.setDarkTheme(enabled)
    }

    suspend fun saveProfile(profile: UserProfile) {
        dataStore.saveUserProfile(profile)
    }

    suspend fun setGestureEnabled(gesture: GestureType, enabled: Boolean) {
        dataStore.setGestureEnabled(gesture, enabled)
    }

    suspend fun setServerHost(host: String) {
        dataStore.setServerHost(host)
    }

    suspend fun setServerPort(port: Int) {
        dataStore.setServerPort(port)
    }

    suspend fun setServerWsUrl(url: String) {
        dataStore.setServerWsUrl(url)
    }

    suspend fun setLanguage(lang: String) {
        dataStore.setLanguage(lang)
    }

    suspend fun setCountdownSeconds(seconds: Int) {
        dataStore.setCountdownSeconds(seconds)
    }

    suspend fun setSoundEnabled(enabled: Boolean) {
        dataStore.setSoundEnabled(enabled)
    }
}
