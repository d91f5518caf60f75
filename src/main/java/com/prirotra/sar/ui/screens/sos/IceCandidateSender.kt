/*
 * Relays one ICE candidate for the given SOS id through the view model's client.
 */
package com.prirotra.sar.ui.screens.sos

import org.webrtc.IceCandidate

class IceCandidateSender(
    private val viewModel: SOSViewModel,
    private val sosId: String,
    private val candidate: IceCandidate,
) {
    suspend fun send() {
        // A null sdpMid is sent as an empty string.
        viewModel.prirotraClient.sendICECandidate(
            sosId,
            candidate.sdp,
            candidate.sdpMid ?: "",
            candidate.sdpMLineIndex,
        )
    }
}
