/*
 * Stores the profile-pending flag under PROFILE_PENDING, replacing the previous value.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setProfilePending(pending: Boolean) {
    this[UserPreferencesDataStore.Keys.PROFILE_PENDING] = pending
}
