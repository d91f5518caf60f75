/*
 * A cold Int flow of the server port, where ServerPortFlowCollector maps each Preferences snapshot
 * before it reaches the downstream collector.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerPortFlow(
    private val flow: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(ServerPortFlowCollector(collector))
    }
}
