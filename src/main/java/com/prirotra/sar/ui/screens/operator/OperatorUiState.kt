/*
 * Bundles the operator screen's connection, chat, message, call and photo-URL state into one
 * immutable value.
 */
package com.prirotra.sar.ui.screens.operator

/**
 * All defaults together give the starting state: disconnected, no chats, no call; fields are val,
 * so changes need copy().
 */
data class OperatorUiState(
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val operatorName: String = "",
    val serverUrl: String = "",
    val chats: List<OpChat> = emptyList(),
    val messagesByChat: Map<String, List<OpMessage>> = emptyMap(),
    val loadingMessages: Set<String> = emptySet(),
    // Call state
    val callPhase: OpCallPhase = OpCallPhase.NONE,
    val callSosId: String? = null,
    val callStartedAt: Long = 0L,
    val isMuted: Boolean = false,
    // Incoming call
    val incomingCallerName: String = "",
    val incomingCallSosId: String = "",
    // Profile photo URLs
    val userPhotos: Map<String, String> = emptyMap(),
)
