/*
 * Maps each Preferences snapshot to its AUTH_USER_ID value, and emits an empty string instead of
 * null when the key was never written.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AuthUserIdFlowCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[UserPreferencesDataStore.Keys.AUTH_USER_ID] ?: "")
    }
}
