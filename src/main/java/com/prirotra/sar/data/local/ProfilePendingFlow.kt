/*
 * Profile-pending stream over stored preferences: each collect wraps the downstream collector in a
 * fresh ProfilePendingCollector, so every collector drives its own upstream collection.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a Flow<Preferences> to Flow<Boolean>.
 * Extracts the profile_pending preference with default value false.
 */
class ProfilePendingFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ProfilePendingCollector(collector))
    }
}
