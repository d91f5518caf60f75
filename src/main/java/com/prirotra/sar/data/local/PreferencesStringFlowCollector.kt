/*
 * Reduces each Preferences snapshot to the stored language string, with the store's own default
 * "en" when none was chosen, and emits it once per snapshot.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PreferencesStringFlowCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserPreferencesDataStore.Keys.LANGUAGE] ?: "en")
    }
}
