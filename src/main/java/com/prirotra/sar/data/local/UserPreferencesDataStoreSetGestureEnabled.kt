/*
 * Stores a gesture's enabled flag under that gesture's own boolean key; SIMULTANEOUS_VOLUME_5X,
 * the only case handled, maps to GESTURE_SIM_VOL.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.prirotra.sar.data.model.GestureType

internal fun MutablePreferences.setGestureEnabled(
    gesture: GestureType,
    enabled: Boolean,
) {
    when (gesture) {
        GestureType.SIMULTANEOUS_VOLUME_5X -> this[UserPreferencesDataStore.Keys.GESTURE_SIM_VOL] = enabled
    }
}
