/*
 * Stores the dark-theme flag as a boolean preference, overwriting the earlier choice.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setDarkTheme(enabled: Boolean) {
    this[UserPreferencesDataStore.Keys.DARK_THEME] = enabled
}
