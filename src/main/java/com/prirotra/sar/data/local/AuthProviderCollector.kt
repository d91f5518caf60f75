/*
 * Reduces each Preferences snapshot to the auth provider string and emits it once per snapshot.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences

import com.prirotra.sar.data.local.UserPreferencesDataStore.Keys

import kotlinx.coroutines.flow.FlowCollector

class AuthProviderCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key becomes an empty string, so downstream never receives null.
        collector.emit(value[Keys.AUTH_PROVIDER].orEmpty())
    }
}
