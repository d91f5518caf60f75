/*
 * Holds one chat message with sender flag, text and time; the system flag, id, label and countdown
 * fields are optional.
 */
package com.prirotra.sar.ui.screens.sos

internal data class ChatEntry(
    val isFromUser: Boolean,
    val text: String,
    val time: String,
    val isSystem: Boolean = false,
    val id: Long? = null,
    val label: String? = null,
    val countdownUntilMs: Long? = null,
    val countdownSeconds: Int? = null,
    val countdownResult: String? = null,
)
