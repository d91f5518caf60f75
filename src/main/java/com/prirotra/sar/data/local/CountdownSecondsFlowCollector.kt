/*
 * Emits COUNTDOWN_SECONDS from each Preferences snapshot to an Int collector, and falls back to 10
 * when the key was never stored.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CountdownSecondsFlowCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserPreferencesDataStore.Keys.COUNTDOWN_SECONDS] ?: 10)
    }
}
