/*
 * Serializable user profile: identity, medical details and emergency contacts, stored as JSON in
 * the preferences store and sent with an SOS. Every field has a default, so UserProfile() is the
 * empty profile.
 */
package com.prirotra.sar.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(
    val fullName: String = "",
    val phoneNumber: String = "",
    val bloodType: String = "",
    val allergies: String = "",
    val medicalConditions: String = "",
    val medications: String = "",
    val notes: String = "",
    val dateOfBirth: String = "",
    val gender: String = "",
    val emergencyContacts: List<EmergencyContact> = emptyList()
)
