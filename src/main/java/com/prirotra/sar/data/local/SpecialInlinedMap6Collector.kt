/*
 * Turns each Preferences snapshot from SpecialInlinedMap6 into the countdown length (the store's
 * Int setting that has no flow of its own) and passes it downstream.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SpecialInlinedMap6Collector<T>(collector: FlowCollector<Int>) : FlowCollector<T> {
    private val countdown = CountdownSecondsFlowCollector(collector)

    override suspend fun emit(value: T) = countdown.emit(value as Preferences)
}
