/*
 * Turns a Preferences flow into a UserProfile flow. Each collect starts its own upstream
 * collection through a new UserProfileCollector, which decodes every snapshot using the store.
 * Per-user profile stream: when a userId is given, userId and store are fixed at construction, and
 * each collect wraps the downstream collector in a new UserProfileFlowCollector that shares them.
 */
package com.prirotra.sar.data.local

import com.prirotra.sar.data.model.UserProfile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import androidx.datastore.preferences.core.Preferences

class UserProfileFlow(
    private val upstream: Flow<Preferences>,
    private val store: UserPreferencesDataStore,
    private val userId: String? = null
) : Flow<UserProfile> {
    /**
     * Flow that maps Preferences to the UserProfile stored for [userId].
     * Emits a default UserProfile when none is stored or it cannot be parsed.
     */
    constructor(
        flow: Flow<Preferences>,
        userId: String,
        store: UserPreferencesDataStore
    ) : this(flow, store, userId)

    override suspend fun collect(collector: FlowCollector<UserProfile>) {
        if (userId != null) {
            // Suspends until the upstream preferences flow completes, fails or is cancelled.
            upstream.collect(UserProfileFlowCollector(collector, userId, store))
            return
        }
        // One upstream snapshot yields exactly one emitted profile.
        upstream.collect(UserProfileCollector(collector, store))
    }
}
