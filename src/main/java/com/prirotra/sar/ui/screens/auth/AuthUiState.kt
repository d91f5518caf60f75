/*
 * Immutable snapshot of auth UI state; the defaults describe an idle, error-free, logged-out
 * state.
 */
package com.prirotra.sar.ui.screens.auth

data class AuthUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val info: String? = null,
    val isLoggedIn: Boolean = false,
    val profilePending: Boolean = false
)
