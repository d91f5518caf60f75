/*
 * Converts each Preferences snapshot into a single-entry map keyed by SIMULTANEOUS_VOLUME_5X, so
 * other gesture types never appear in it.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import com.prirotra.sar.data.model.GestureType
import kotlinx.coroutines.flow.FlowCollector

class GestureSimVolumeFlowCollector(
    private val collector: FlowCollector<Map<GestureType, Boolean>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            mapOf(
                GestureType.SIMULTANEOUS_VOLUME_5X to
                        (value[UserPreferencesDataStore.Keys.GESTURE_SIM_VOL] ?: true)
            )
        )
    }
}
