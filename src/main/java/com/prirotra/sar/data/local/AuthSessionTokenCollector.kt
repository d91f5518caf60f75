/*
 * Reduces each Preferences snapshot to the session token string and emits it once per snapshot.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences

import com.prirotra.sar.data.local.UserPreferencesDataStore.Keys

import kotlinx.coroutines.flow.FlowCollector

class AuthSessionTokenCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key becomes an empty string, so collectors cannot tell a missing token from a
        // stored empty one.
        collector.emit(value[Keys.AUTH_SESSION_TOKEN].orEmpty())
    }
}
