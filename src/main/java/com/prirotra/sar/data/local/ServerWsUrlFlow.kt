/*
 * A cold String flow of the WebSocket URL, where every upstream Preferences snapshot is mapped
 * through ServerWsUrlFlowCollector into exactly one URL.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerWsUrlFlow(
    private val flow: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ServerWsUrlFlowCollector(collector))
    }
}
