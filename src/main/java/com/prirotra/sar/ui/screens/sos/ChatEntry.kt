/*
 * Holds one chat message with sender flag, text and time; the system flag, id, label and countdown
 * fields are optional.
 */
package com.prirotra.sar.ui.screens.sos

data class ChatEntry(
    val isFromUser: Boolean,
    val text: String,
    val time: String,
    val isSystem: Boolean = false,
    val id: Long? = null,
    val dept: String? = null,
    val countdownUntilMs: Long? = null,
    val countdownTotalS: Int? = null,
    val countdownResult: String? = null,
)
