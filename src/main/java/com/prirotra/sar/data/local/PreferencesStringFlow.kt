/*
 * Turns a Flow of Preferences into a String flow by collecting upstream through a
 * PreferencesStringFlowCollector that wraps the downstream collector.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferencesStringFlow(
    private val flow: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(PreferencesStringFlowCollector(collector))
    }
}
