/*
 * Turns each Preferences snapshot from LanguageChosenFlow into the language-chosen flag and passes
 * it downstream.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for LanguageChosenFlow.
 * Receives Preferences from upstream, extracts language_chosen flag (default false), emits downstream.
 */
class LanguageChosenCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // An upstream value that is not Preferences makes this cast throw ClassCastException.
        val prefs = value as Preferences
        val chosen = prefs[UserPreferencesDataStore.Keys.LANGUAGE_CHOSEN] ?: false
        // Emits once per upstream snapshot, even when only unrelated keys changed, so the same
        // flag can repeat.
        collector.emit(chosen)
    }
}
