/*
 * Turns each Preferences snapshot from LanguageFlow into its language string and passes it
 * downstream.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for LanguageFlow.
 * Receives Preferences from upstream, extracts language (default "ro"), emits downstream.
 */
class LanguageCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // An upstream value that is not Preferences makes this cast throw ClassCastException.
        val prefs = value as Preferences
        val language = prefs[UserPreferencesDataStore.Keys.LANGUAGE] ?: "ro"
        // Emits once per upstream snapshot, even when only unrelated keys changed, so repeated
        // values are not filtered.
        collector.emit(language)
    }
}
