/*
 * Sends one local session description for an SOS id through the view model's client, choosing
 * offer or answer by its type.
 */
package com.prirotra.sar.ui.screens.sos

import org.webrtc.SessionDescription

class SdpSender(
    private val sdp: SessionDescription,
    private val viewModel: SOSViewModel,
    private val sosId: String,
) {
    suspend fun send() {
        // Other types, such as PRANSWER or ROLLBACK, send nothing.
        when (sdp.type) {
            SessionDescription.Type.OFFER -> viewModel.prirotraClient.sendWebRTCOffer(sosId, sdp.description)
            SessionDescription.Type.ANSWER -> viewModel.prirotraClient.sendWebRTCAnswer(sosId, sdp.description)
            else -> {}
        }
    }
}
