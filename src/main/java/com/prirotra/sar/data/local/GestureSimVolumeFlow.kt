/*
 * A cold flow of gesture enable flags: collecting it subscribes to the Preferences flow and
 * converts every snapshot through GestureSimVolumeFlowCollector, so each snapshot produces one
 * map.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import com.prirotra.sar.data.model.GestureType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GestureSimVolumeFlow(
    private val flow: Flow<Preferences>
) : Flow<Map<GestureType, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Map<GestureType, Boolean>>) {
        flow.collect(GestureSimVolumeFlowCollector(collector))
    }
}
