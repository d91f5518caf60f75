/*
 * Makes the same deliverLateLocation call on the view model's SOS repository.
 */
package com.prirotra.sar.ui.screens.sos

class SosRetryLateLocationDelivery(
    private val viewModel: SOSViewModel,
) {
    suspend fun deliver() {
        viewModel.sosRepository.deliverLateLocation()
    }
}
