/*
 * Maps each Preferences snapshot to a UserProfile by reading the JSON string stored under
 * Keys.USER_PROFILE. Every snapshot produces exactly one emission, so the stream never stops over
 * bad data.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences

import com.prirotra.sar.data.local.UserPreferencesDataStore.Keys
import com.prirotra.sar.data.model.UserProfile

import kotlinx.coroutines.flow.FlowCollector

class UserProfileCollector(
    private val collector: FlowCollector<UserProfile>,
    private val store: UserPreferencesDataStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val encoded = value[Keys.USER_PROFILE]
        // A missing or undecodable stored profile falls back to an empty default profile
        val profile = encoded
            ?.let {
                try {
                    // The store's shared json instance does the parsing, so its settings decide
                    // which stored strings decode.
                    store.json.decodeFromString(UserProfile.serializer(), it)
                } catch (e: Exception) {
                    // Any Exception counts as undecodable, not just serialization errors.
                    UserProfile()
                }
            }
            ?: UserProfile()
        // This runs even when the profile equals the previous one, so repeats reach downstream.
        collector.emit(profile)
    }
}
