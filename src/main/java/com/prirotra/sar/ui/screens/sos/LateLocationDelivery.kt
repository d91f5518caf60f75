/*
 * Forwards a late location delivery to the view model's SOS repository.
 */
package com.prirotra.sar.ui.screens.sos

class LateLocationDelivery(
    private val viewModel: SOSViewModel,
) {
    suspend fun deliver() {
        viewModel.sosRepository.deliverLateLocation()
    }
}
