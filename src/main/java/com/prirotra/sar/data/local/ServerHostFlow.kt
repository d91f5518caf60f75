/*
 * A cold String flow of the server host, which emits again for every Preferences snapshot by
 * mapping it through ServerHostFlowCollector.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerHostFlow(
    private val flow: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ServerHostFlowCollector(collector))
    }
}
