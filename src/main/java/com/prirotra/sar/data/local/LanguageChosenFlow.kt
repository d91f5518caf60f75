/*
 * Language-chosen stream over stored preferences: each collect wraps the downstream collector in a
 * fresh LanguageChosenCollector, so every collector drives its own upstream collection.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a Flow<Preferences> to Flow<Boolean>.
 * Extracts the language_chosen preference with default value false.
 */
class LanguageChosenFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(LanguageChosenCollector(collector))
    }
}
