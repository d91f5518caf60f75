/*
 * Marks the call as connected on the view model when run.
 */
package com.prirotra.sar.ui.screens.sos

class CallConnectedHandler(
    private val viewModel: SOSViewModel,
) {
    fun run() {
        viewModel.markCallConnected()
    }
}
