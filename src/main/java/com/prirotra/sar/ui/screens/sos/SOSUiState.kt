/*
 * Holds one immutable snapshot of everything the SOS screen shows, covering the request phase and
 * countdown, chat, operator presence, voice call and ban status, so each change is made by copying
 * with new values instead of editing fields.
 */
package com.prirotra.sar.ui.screens.sos

import com.prirotra.sar.data.model.SOSRequest

/**
 * Every field has a default, so SOSUiState() alone gives the starting state: PENDING phase, a
 * countdown of 5, nothing sent or sending, no call (CallPhase.NONE), empty chat and transcript,
 * and every Boolean flag false.
 */
data class SOSUiState(
    val phase: SOSPhase = SOSPhase.PENDING,
    val countdownSeconds: Int = 5,
    val description: String = "",
    val activeSOS: SOSRequest? = null,
    val isConnecting: Boolean = false,
    val errorMsg: String? = null,
    val isRetrying: Boolean = false,
    val sosId: String? = null,
    val aiResponse: String? = null,
    val equipment: List<String> = emptyList(),
    val chatHistory: List<ChatEntry> = emptyList(),
    val operatorName: String? = null,
    val operatorPhotoUrl: String? = null,
    val operatorOnline: Boolean = false,
    val voicePartialText: String = "",
    val serverConnected: Boolean = false,
    val showLocationSheet: Boolean = false,
    val showSosIdSheet: Boolean = false,
    // Voice call fields
    val callPhase: CallPhase = CallPhase.NONE,
    val callOperatorName: String = "",
    val callSummary: String = "",
    val callTranscript: List<TranscriptEntry> = emptyList(),
    val userCalling: Boolean = false,
    val isMuted: Boolean = false,
    val isSpeakerOn: Boolean = false,
    val callStartTimeMs: Long = 0L,
    // Personalization
    val userName: String = "",
    val userDetails: String = "",
    val soundLevel: Float = 0f,
    val offline: Boolean = false,
    val emergencyPhone: String = "",
    val chatClosed: Boolean = false,
    // Ban state
    val isBanned: Boolean = false,
    val bannedReason: String? = null,
)
