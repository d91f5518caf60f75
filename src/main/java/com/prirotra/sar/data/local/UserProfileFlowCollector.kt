/*
 * Reads the JSON profile stored for one user from each Preferences snapshot, decodes it with the
 * store's json instance and emits it, falling back to a default UserProfile.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.prirotra.sar.data.model.UserProfile
import kotlinx.coroutines.flow.FlowCollector

/**
 * Helper class for [UserProfileFlow].
 * Provides the concrete FlowCollector<Preferences> implementation
 * that captures userId, store, and the downstream collector.
 */
class UserProfileFlowCollector<T>(
    private val collector: FlowCollector<UserProfile>,
    private val userId: String,
    private val store: UserPreferencesDataStore
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        // The key is rebuilt per snapshot from userId, so userId "42" reads "user_profile_42".
        val json = prefs[stringPreferencesKey("user_profile_$userId")]
        val profile = if (json != null) {
            try {
                // Malformed or incompatible JSON throws here and is caught below, so a bad entry
                // yields a default profile instead of ending the flow.
                store.json.decodeFromString(UserProfile.serializer(), json)
            } catch (e: Exception) {
                UserProfile()
            }
        } else {
            UserProfile()
        }
        // Emits on every upstream snapshot, even if the decoded profile is unchanged.
        collector.emit(profile)
    }
}
