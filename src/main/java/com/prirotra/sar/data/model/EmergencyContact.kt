/*
 * Serializable emergency contact; each new instance gets an id made of a random UUID's first eight
 * characters.
 */
package com.prirotra.sar.data.model

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class EmergencyContact(
    val id: String = UUID.randomUUID().toString().take(8),
    val name: String = "",
    val phone: String = ""
)
