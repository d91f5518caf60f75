/*
 * Turns a Preferences flow into a UserProfile flow. Each collect starts its own upstream
 * collection through a new UserProfileCollector, which decodes every snapshot using the store.
 */
package com.prirotra.sar.data.local

import com.prirotra.sar.data.model.UserProfile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import androidx.datastore.preferences.core.Preferences

class UserProfileFlow(
    private val upstream: Flow<Preferences>,
    private val store: UserPreferencesDataStore
) : Flow<UserProfile> {
    override suspend fun collect(collector: FlowCollector<UserProfile>) {
        // One upstream snapshot yields exactly one emitted profile.
        upstream.collect(UserProfileCollector(collector, store))
    }
}
