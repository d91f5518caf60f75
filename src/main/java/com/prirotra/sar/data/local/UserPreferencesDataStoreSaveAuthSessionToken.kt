/*
 * Writes the session token under AUTH_SESSION_TOKEN in a preferences edit, overwriting the
 * previous token.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveAuthSessionToken(token: String) {
    this[UserPreferencesDataStore.Keys.AUTH_SESSION_TOKEN] = token
}
