/*
 * Reduces each Preferences snapshot to the dark theme flag, with one emission for every snapshot
 * received.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences

import com.prirotra.sar.data.local.UserPreferencesDataStore.Keys

import kotlinx.coroutines.flow.FlowCollector

class DarkThemeCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key reads as true, so the dark theme applies until something stores false.
        collector.emit(value[Keys.DARK_THEME] ?: true)
    }
}
