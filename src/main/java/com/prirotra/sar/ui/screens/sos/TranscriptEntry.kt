/*
 * Holds one transcript line as side, text and time strings.
 */
package com.prirotra.sar.ui.screens.sos

data class TranscriptEntry(
    val side: String,
    val text: String,
    val time: String,
)
