/*
 * Immutable value describing one chat session, where only sosId and username must be given and
 * every other field falls back to null, false, zero or "open".
 */
package com.prirotra.sar.ui.screens.operator

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * As a data class, two chats are equal only when every field matches.
 */
data class OpChat(
    val sosId: String,
    val username: String,
    val operatorName: String? = null,
    val status: String = "open",
    val userActive: Boolean = true,
    val createdAt: Long = 0L,
    val lastMessage: String? = null,
    val lastMessageAt: Long? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val userProfile: String? = null,
    val amiPriority: String? = null,
    val amiApel: String? = null,
    val amiSummary: String? = null,
    val amiNotify: Boolean = false,
    val dronaTrimisa: Boolean = false,
) {
    /**
     * Key of the user's photo in OperatorUiState.userPhotos: the e-mail in userProfile, else the
     * username, lower-cased.
     */
    val userId: String
        get() {
            val email = runCatching {
                Json.parseToJsonElement(userProfile ?: "")
                    .jsonObject["email"]
                    ?.jsonPrimitive
                    ?.contentOrNull
            }.getOrNull()
            return (email?.takeIf { it.isNotBlank() } ?: username).lowercase()
        }
}
