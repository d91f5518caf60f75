/*
 * Enumerates the states a voice interaction can be in.
 */
package com.prirotra.sar.service

enum class VoiceState {
    IDLE,
    LISTENING,
    PROCESSING,
    ERROR,
}
