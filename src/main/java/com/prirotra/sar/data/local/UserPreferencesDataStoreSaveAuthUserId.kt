/*
 * Writes the user id under AUTH_USER_ID, replacing any stored id.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveAuthUserId(userId: String) {
    this[UserPreferencesDataStore.Keys.AUTH_USER_ID] = userId
}
