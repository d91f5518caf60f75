/*
 * A suspending edit for MutablePreferences that writes the given flag under Keys.SOUND_ENABLED, so
 * the stored setting becomes exactly that value.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.prirotra.sar.data.local.UserPreferencesDataStore.Keys

private class SetSoundEnabledEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[Keys.SOUND_ENABLED] = enabled
    }
}
