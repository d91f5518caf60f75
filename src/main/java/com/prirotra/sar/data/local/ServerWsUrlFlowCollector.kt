/*
 * Emits SERVER_WS_URL from each Preferences snapshot and substitutes a built-in wss default when
 * the key is unset, so the emitted value is never null.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ServerWsUrlFlowCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserPreferencesDataStore.Keys.SERVER_WS_URL] ?: "wss://call.example")
    }
}
