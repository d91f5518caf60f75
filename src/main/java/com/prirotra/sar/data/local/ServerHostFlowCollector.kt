/*
 * Emits the SERVER_HOST value from each Preferences snapshot, or an empty string when no host has
 * been stored.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ServerHostFlowCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserPreferencesDataStore.Keys.SERVER_HOST] ?: "")
    }
}
