/*
 * Each Unit emission sends a details update through the view model, then toggles a shared Boolean
 * state to true and back to false.
 */
package com.prirotra.sar.ui.screens.sos

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class SendFlashCollector(
    private val viewModel: SOSViewModel,
    private val sendFlashState: MutableState<Boolean>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.sendDetailsUpdate()
        // Briefly flash the send indicator after the update is sent.
        sendFlashState.value = true
        // emit returns only after the flag is reset, 300 ms later.
        delay(300)
        sendFlashState.value = false
    }
}
