/*
 * Stores the countdown length clamped to 3..30 seconds, so 1 is saved as 3 and 45 as 30.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCountdownSeconds(seconds: Int) {
    this[UserPreferencesDataStore.Keys.COUNTDOWN_SECONDS] = seconds.coerceIn(3, 30)
}
