/*
 * Exposes the dark theme setting as a Boolean flow. Each collect runs upstream through a new
 * DarkThemeCollector.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DarkThemeFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DarkThemeCollector(collector))
    }
}
