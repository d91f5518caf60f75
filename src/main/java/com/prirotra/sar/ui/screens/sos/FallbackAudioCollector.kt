/*
 * Writes each incoming audio frame to the given AudioTrack and drops frames that arrive outside
 * the IN_CALL phase.
 */
package com.prirotra.sar.ui.screens.sos

import android.media.AudioTrack
import kotlinx.coroutines.flow.FlowCollector

class FallbackAudioCollector(
    private val viewModel: SOSViewModel,
    private val track: AudioTrack,
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        // Frames are only played while a call is in progress
        if (viewModel._uiState.value.callPhase == CallPhase.IN_CALL) {
            // Each frame is written whole, from offset 0 to its size.
            track.write(value, 0, value.size)
        }
    }
}
