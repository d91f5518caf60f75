/*
 * Encodes a UserProfile to a JSON string with the supplied Json configuration and stores it under
 * whatever string key the caller passes.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import com.prirotra.sar.data.model.UserProfile
import kotlinx.serialization.json.Json

internal fun MutablePreferences.saveUserProfileForUser(
    key: Preferences.Key<String>,
    json: Json,
    profile: UserProfile,
) {
    this[key] = json.encodeToString(UserProfile.serializer(), profile)
}
