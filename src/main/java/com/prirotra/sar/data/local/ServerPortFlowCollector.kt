/*
 * Emits SERVER_PORT from each Preferences snapshot, and emits the fixed default 14551 when the key
 * is unset, so downstream always receives an Int.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ServerPortFlowCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserPreferencesDataStore.Keys.SERVER_PORT] ?: 14551)
    }
}
