/*
 * Outcomes of an auth step: success, an error message, or a sign-up needing verification or
 * profile details.
 */
package com.prirotra.sar.data.repository

sealed class AuthResult {
    data object Success : AuthResult()
    data class Error(val message: String) : AuthResult()
    data class NeedsVerification(val signUpId: String) : AuthResult()
    data class NeedsProfile(val signUpId: String, val displayName: String = "") : AuthResult()
}
