/*
 * Turns each Preferences snapshot from ProfilePendingFlow into the profile-pending flag and passes
 * it downstream.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for ProfilePendingFlow.
 * Receives Preferences from upstream, extracts profile_pending flag (default false), emits downstream.
 */
class ProfilePendingCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // An upstream value that is not Preferences makes this cast throw ClassCastException.
        val prefs = value as Preferences
        val pending = prefs[UserPreferencesDataStore.Keys.PROFILE_PENDING] ?: false
        // Emits once per upstream snapshot, even when only unrelated keys changed, so the same
        // flag can repeat.
        collector.emit(pending)
    }
}
