/*
 * Reduces each Preferences snapshot to the sound flag and emits it once per snapshot, whether or
 * not it changed.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences

import com.prirotra.sar.data.local.UserPreferencesDataStore.Keys

import kotlinx.coroutines.flow.FlowCollector

class SoundEnabledCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key reads as true, so sound stays on until something stores false.
        collector.emit(value[Keys.SOUND_ENABLED] ?: true)
    }
}
