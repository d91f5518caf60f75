/*
 * Serializable SOS payload; timestamp defaults to creation time in epoch milliseconds, and
 * hasLocation defaults to true.
 */
package com.prirotra.sar.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SOSRequest(
    val latitude: Double,
    val longitude: Double,
    val description: String = "",
    val userProfile: UserProfile? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val sosId: String = "",
    val hasLocation: Boolean = true
)
