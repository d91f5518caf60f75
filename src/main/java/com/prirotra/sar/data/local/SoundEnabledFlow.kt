/*
 * Exposes the sound setting as a Boolean flow. Each collect wraps the downstream collector in a
 * SoundEnabledCollector over the same upstream.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SoundEnabledFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SoundEnabledCollector(collector))
    }
}
