/*
 * Writes the sign-in provider under AUTH_PROVIDER in a preferences edit, replacing any earlier
 * value.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveAuthProvider(provider: String) {
    this[UserPreferencesDataStore.Keys.AUTH_PROVIDER] = provider
}
