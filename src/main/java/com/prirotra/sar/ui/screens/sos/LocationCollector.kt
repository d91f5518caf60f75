/*
 * Turns each Unit emission from a collected flow into a showLocation call on the view model.
 */
package com.prirotra.sar.ui.screens.sos

import kotlinx.coroutines.flow.FlowCollector

internal class LocationCollector(
    private val viewModel: SOSViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.showLocation()
    }
}
