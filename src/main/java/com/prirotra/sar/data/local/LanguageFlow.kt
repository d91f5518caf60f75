/*
 * Language stream over stored preferences: each collect wraps the downstream collector in a fresh
 * LanguageCollector, so every collector drives its own upstream collection.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a Flow<Preferences> to Flow<String>.
 * Extracts the language preference with default value "ro".
 */
class LanguageFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(LanguageCollector(collector))
    }
}
