/*
 * Per-user profile stream: userId and store are fixed at construction, and each collect wraps the
 * downstream collector in a new UserProfileFlowCollector that shares them.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import com.prirotra.sar.data.model.UserProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that maps Preferences to the UserProfile stored for [userId].
 * Emits a default UserProfile when none is stored or it cannot be parsed.
 */
class UserProfileFlow(
    private val flow: Flow<Preferences>,
    private val userId: String,
    private val store: UserPreferencesDataStore
) : Flow<UserProfile> {
    override suspend fun collect(collector: FlowCollector<UserProfile>) {
        // Suspends until the upstream preferences flow completes, fails or is cancelled.
        flow.collect(UserProfileFlowCollector(collector, userId, store))
    }
}
