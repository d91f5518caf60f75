/*
 * Adapts a Preferences flow into an Int flow: each collect wraps the downstream collector in a new
 * CountdownSecondsFlowCollector and collects the upstream through it.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a Flow<Preferences> to Flow<Int>.
 * Each upstream value is handed to [CountdownSecondsFlowCollector], which emits downstream.
 */
class CountdownSecondsFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(CountdownSecondsFlowCollector(collector))
    }
}
