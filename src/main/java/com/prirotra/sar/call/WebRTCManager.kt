/*
 * One audio-only WebRTC peer connection for a voice call between the user and an operator, over
 * org.webrtc (stream-webrtc-android). Local SDP and ICE candidates go out through onSdp and onIce,
 * remote ones come in through handleOffer, handleAnswer and addIceCandidate (candidates wait until
 * the remote description is set). When the native engine cannot load (on the JVM, e.g. Robolectric)
 * or any step fails, the failure is reported once through onConnectionFailed and never thrown to
 * the caller, so the view models carry the call over their WebSocket audio fallback.
 */
package com.prirotra.sar.call

import android.content.Context
import android.media.MediaRecorder
import android.util.Log
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule
import kotlin.math.sqrt

/**
 * One call's peer connection. Signalling is left to the caller: outgoing SDP and ICE go through
 * the callbacks, incoming ones through the handle and add methods.
 */
class WebRTCManager(
    private val context: Context,
    private val onSdp: (SessionDescription) -> Unit,
    private val onIce: (IceCandidate) -> Unit,
    private val onConnectionFailed: () -> Unit,
    private val onConnected: () -> Unit,
    private val iceServers: List<PeerConnection.IceServer>? = null,
) {
    private var factory: PeerConnectionFactory? = null
    private var adm: JavaAudioDeviceModule? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var pc: PeerConnection? = null
    @Volatile private var failed = false
    @Volatile private var micLevel = 0f
    private var remoteSet = false
    private val pendingIce = mutableListOf<IceCandidate>()

    fun start() = guard {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions()
        )
        val module = JavaAudioDeviceModule.builder(context.applicationContext)
            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            .setSamplesReadyCallback { micLevel = rms(it.data) }
            .createAudioDeviceModule()
            .also { adm = it }
        val f = PeerConnectionFactory.builder()
            .setAudioDeviceModule(module)
            .createPeerConnectionFactory()
        factory = f
        val source = f.createAudioSource(MediaConstraints()).also { audioSource = it }
        val track = f.createAudioTrack("audio0", source).also { audioTrack = it }
        val config = PeerConnection.RTCConfiguration(iceServers ?: emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val conn = f.createPeerConnection(config, observer) ?: error("no peer connection")
        pc = conn
        conn.addTrack(track, listOf("stream0"))
    }

    fun createOffer() = guard {
        val conn = pc ?: return@guard
        conn.createOffer(object : Sdp() {
            override fun onCreateSuccess(sdp: SessionDescription) = guard {
                conn.setLocalDescription(Sdp(), sdp)
                onSdp(sdp)
            }
        }, audioConstraints())
    }

    fun handleOffer(sdp: String) = guard {
        val conn = pc ?: return@guard
        if (sdp.isBlank()) return@guard
        conn.setRemoteDescription(object : Sdp() {
            override fun onSetSuccess() = guard {
                drainIce()
                conn.createAnswer(object : Sdp() {
                    override fun onCreateSuccess(sdp: SessionDescription) = guard {
                        conn.setLocalDescription(Sdp(), sdp)
                        onSdp(sdp)
                    }
                }, audioConstraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    /** Applies the remote answer once; a blank or repeated answer is ignored. */
    fun handleAnswer(sdp: String) = guard {
        val conn = pc ?: return@guard
        if (sdp.isBlank() || synchronized(pendingIce) { remoteSet }) return@guard
        conn.setRemoteDescription(object : Sdp() {
            override fun onSetSuccess() = guard { drainIce() }
        }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    fun addIceCandidate(candidate: String, sdpMid: String, sdpMLineIndex: Int) = guard {
        val ice = IceCandidate(sdpMid, sdpMLineIndex, candidate)
        val now = synchronized(pendingIce) {
            if (!remoteSet) pendingIce.add(ice)
            remoteSet
        }
        if (now) pc?.addIceCandidate(ice)
    }

    fun setMicEnabled(enabled: Boolean) = guard { audioTrack?.setEnabled(enabled) }

    /** Reports the RMS level (0..1) of the last microphone buffer. */
    fun pollMicLevel(cb: (Float) -> Unit) = cb(if (failed) 0f else micLevel)

    fun dispose() {
        runCatching { pc?.dispose() }
        runCatching { audioSource?.dispose() }
        runCatching { factory?.dispose() }
        runCatching { adm?.release() }
        pc = null
        audioTrack = null
        audioSource = null
        factory = null
        adm = null
    }

    private fun drainIce() {
        val list = synchronized(pendingIce) {
            remoteSet = true
            pendingIce.toList().also { pendingIce.clear() }
        }
        list.forEach { pc?.addIceCandidate(it) }
    }

    private fun audioConstraints() = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
    }

    private fun rms(data: ByteArray): Float {
        var sum = 0.0
        val n = data.size / 2
        for (i in 0 until n) {
            val s = (data[2 * i].toInt() and 0xFF) or (data[2 * i + 1].toInt() shl 8)
            sum += s.toDouble() * s
        }
        return if (n == 0) 0f else (sqrt(sum / n) / 32768.0).toFloat()
    }

    /**
     * Runs one step; any failure (UnsatisfiedLinkError included) is reported once, never thrown.
     */
    private inline fun guard(block: () -> Unit) {
        if (failed) return
        try {
            block()
        } catch (t: Throwable) {
            Log.w(TAG, "WebRTC unavailable: $t")
            fail()
        }
    }

    private fun fail() {
        if (failed) return
        failed = true
        onConnectionFailed()
    }

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) = onIce(candidate)
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            when (state) {
                PeerConnection.IceConnectionState.CONNECTED,
                PeerConnection.IceConnectionState.COMPLETED -> onConnected()
                PeerConnection.IceConnectionState.FAILED -> fail()
                else -> {}
            }
        }
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    /** SDP callbacks that only report failures; subclasses override the success they wait for. */
    private open inner class Sdp : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) = fail()
        override fun onSetFailure(error: String) = fail()
    }

    private companion object {
        const val TAG = "WebRTCManager"
    }
}
