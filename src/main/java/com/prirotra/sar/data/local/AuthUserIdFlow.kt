/*
 * A cold String flow of the auth user id: each collect subscribes upstream and maps every
 * Preferences snapshot through AuthUserIdFlowCollector.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AuthUserIdFlow(
    private val flow: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(AuthUserIdFlowCollector(collector))
    }
}
