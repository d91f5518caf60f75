/*
 * Sealed set of one-off authentication outcomes, so a when over them can be exhaustive.
 */
package com.prirotra.sar.ui.screens.auth

sealed class AuthEvent {
    data object EmailOtpSent : AuthEvent()
    data object PasswordResetSent : AuthEvent()
    data object NavigateToMain : AuthEvent()
    data object NavigateToSetupProfile : AuthEvent()
    /**
     * Only this outcome carries data, the signUpId.
     */
    data class NavigateToCompleteProfile(val signUpId: String) : AuthEvent()
}
