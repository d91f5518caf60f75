/*
 * Immutable message record in which senderName is the only optional field, defaulting to null.
 */
package com.prirotra.sar.ui.screens.operator

data class OpMessage(
    val id: Int,
    val senderKind: String,
    val senderName: String? = null,
    val text: String,
    val createdAt: Long,
)
