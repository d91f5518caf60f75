/*
 * Saves the interface language and records that a choice was made.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLanguage(lang: String) {
    // Only "en" is kept as is; any other input, for example "fr" or "", is stored as "ro".
    this[UserPreferencesDataStore.Keys.LANGUAGE] = if (lang == "en") "en" else "ro"
    this[UserPreferencesDataStore.Keys.LANGUAGE_CHOSEN] = true
}
