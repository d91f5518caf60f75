/*
 * Exposes the stored session token as a String flow. Each collect runs upstream through a new
 * AuthSessionTokenCollector.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AuthSessionTokenFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AuthSessionTokenCollector(collector))
    }
}
