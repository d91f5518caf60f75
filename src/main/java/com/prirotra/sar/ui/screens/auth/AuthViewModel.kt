/*
 * Drives the sign-up, sign-in, password reset and profile-completion screens by calling
 * AuthRepository and OtpService inside viewModelScope. Results go out through two StateFlows:
 * uiState carries the loading, error, info and login flags, and event carries one-shot navigation
 * signals. Repository flows for login and pending-profile status are mirrored into uiState from
 * init. The email sign-up path keeps the address and password in private fields for verifyEmailOtp
 * and resendEmailOtp to reuse, so sendEmailVerificationCode must run first. Each branch that needs
 * a profile records pendingSignUpId and pendingMedium, and completeSetupProfile later reads them
 * to choose which uid receives the profile.
 */
package com.prirotra.sar.ui.screens.auth

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prirotra.sar.data.model.EmergencyContact
import com.prirotra.sar.data.model.UserProfile
import com.prirotra.sar.data.remote.OtpService
import com.prirotra.sar.data.repository.AuthRepository
import com.prirotra.sar.data.repository.AuthResult
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel pentru autentificare — versiunea Firebase Auth.
 *
 * Folosește AuthRepository și OtpService — observă starea auth și execută acțiuni.
 * Se injectează cu Hilt.
 */
@HiltViewModel
class AuthViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val authRepository: AuthRepository,
    private val otpService: OtpService
) : ViewModel() {

    // StateFlow public pentru UI — starea curentă de autentificare
    private val _uiState = MutableStateFlow(AuthUiState())
    /**
     * Every action below updates this state through copy on the current value, so fields set
     * elsewhere, such as isLoggedIn from the init collectors, survive each update.
     */
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    // Evenimente transient (navigare, confirmări) pe care UI-ul trebuie să le consume
    private val _event = MutableStateFlow<AuthEvent?>(null)
    /**
     * Holds at most one pending event, and the UI is expected to call clearEvent after acting on
     * it. StateFlow skips an assignment equal to the current value, so the same event set twice
     * without clearing reaches collectors only once.
     */
    val event: StateFlow<AuthEvent?> = _event.asStateFlow()

    // Provider-ul și uid-ul de autentificare ca StateFlow observabil de compose
    val authProvider: StateFlow<String> = authRepository.authProvider
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    /**
     * Eager sharing starts collection when the ViewModel is built, so composables read an empty
     * string until the repository emits its first value.
     */
    val authUserId: StateFlow<String> = authRepository.authUserId
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    init {
        // Reflectă în UI starea de autentificare și de profil incomplet din repository.
        viewModelScope.launch {
            // Both collectors run for the lifetime of viewModelScope, so the defaults that signOut
            // writes into uiState are overwritten again as soon as these flows emit.
            authRepository.isLoggedIn.collect { loggedIn ->
                _uiState.value = _uiState.value.copy(isLoggedIn = loggedIn)
            }
        }

        viewModelScope.launch {
            authRepository.profilePending.collect { pending ->
                _uiState.value = _uiState.value.copy(profilePending = pending)
            }
        }
    }

    // ── Email: Înregistrare + Verificare OTP ──
    // Flow: Salvare creds → trimitere OTP
    //       La eșec: Înregistrare Firebase → link de verificare
    //       → navigate to SetupProfile
    fun sendEmailVerificationCode(email: String, password: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null, info = null)
            // Saved before the OTP attempt so that verifyEmailOtp and resendEmailOtp can reuse the
            // same credentials once the OTP screen is shown.
            pendingOtpEmail = email
            pendingOtpPassword = password

            // Step 1: Send OTP email
            val otpResult = otpService.sendOtp(email)
            // On success only the event is raised, and the Firebase account is created later, in
            // verifyEmailOtp, once the code checks out.
            if (otpResult.isSuccess) {
                _event.value = AuthEvent.EmailOtpSent
                _uiState.value = _uiState.value.copy(isLoading = false)
                return@launch
            }

            // Fallback when the OTP could not be sent: create the account directly
            val otpException = otpResult.exceptionOrNull()
            Log.e("AuthVM", "OTP send error: ${otpException?.message}", otpException)
            // Create Firebase account with the email/password
            val firebaseResult = authRepository.signUpWithEmailPassword(email, password)
            // If sending the code failed, the account is created at once and the user goes on to
            // profile setup. The info message then points to the verification link instead of a
            // code.
            if (firebaseResult is AuthResult.Success) {
                // Send verification link as fallback
                authRepository.sendEmailVerificationLink()
                val user = authRepository.currentFirebaseUser
                // An empty uid here makes completeSetupProfile fall back to the current Firebase
                // user again.
                pendingSignUpId = user?.uid ?: ""
                pendingMedium = "email"
                _uiState.value = _uiState.value.copy(
                    info = "Nu am putut trimite codul de verificare. Ți-am trimis un link de confirmare la $email."
                )
                _event.value = AuthEvent.NavigateToSetupProfile
            } else if (firebaseResult is AuthResult.NeedsProfile) {
                pendingSignUpId = firebaseResult.signUpId
                pendingMedium = "email"
                _event.value = AuthEvent.NavigateToSetupProfile
            } else if (firebaseResult is AuthResult.Error) {
                _uiState.value = _uiState.value.copy(error = firebaseResult.message)
            } else {
                // Reached for any other AuthResult kind. The OTP failure message is shown, or a
                // generic one if the exception had none.
                _uiState.value = _uiState.value.copy(error = otpException?.message ?: "Nu am putut crea contul.")
            }
            // Runs after every branch, including the navigation ones, since only the OTP-success
            // path returns early.
            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }

    fun verifyEmailOtp(code: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            // While the service reports a lock, the call ends with the remaining wait in the error
            // and verifyOtp is never reached.
            if (otpService.isLocked) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Prea multe încercări. Așteaptă ${otpService.remainingLockSeconds}s."
                )
                return@launch
            }

            // pendingOtpEmail is empty if sendEmailVerificationCode never ran in this ViewModel
            // instance, and the outcome then rests on OtpService alone.
            val otpResult = otpService.verifyOtp(pendingOtpEmail, code)
            if (otpResult.isFailure) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = otpResult.exceptionOrNull()?.message ?: "Eroare de verificare."
                )
                return@launch
            }

            // Cod OTP valid — creează contul Firebase
            val firebaseResult = authRepository.signUpWithEmailPassword(pendingOtpEmail, pendingOtpPassword)
            // A valid code leads to account creation with the stored password. Any AuthResult kind
            // other than the three handled here only clears the loading flag, with no error and no
            // event.
            if (firebaseResult is AuthResult.Success) {
                val user = authRepository.currentFirebaseUser
                pendingSignUpId = user?.uid ?: ""
                pendingMedium = "email"
                _event.value = AuthEvent.NavigateToSetupProfile
            } else if (firebaseResult is AuthResult.NeedsProfile) {
                pendingSignUpId = firebaseResult.signUpId
                pendingMedium = "email"
                _event.value = AuthEvent.NavigateToSetupProfile
            } else if (firebaseResult is AuthResult.Error) {
                _uiState.value = _uiState.value.copy(error = firebaseResult.message)
            }
            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }

    fun resendEmailOtp() {
        // Resending repeats the whole send flow, so if the OTP fails again the fallback creates
        // the account directly.
        if (pendingOtpEmail.isBlank() || pendingOtpPassword.isBlank()) return
        sendEmailVerificationCode(pendingOtpEmail, pendingOtpPassword)
    }

    // ── Email: Autentificare ──
    fun signInWithEmailPassword(email: String, password: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            // Success sets isLoggedIn at once, so uiState shows the login before the repository
            // flow emits.
            when (val result = authRepository.signInWithEmailPassword(email, password)) {
                is AuthResult.Success -> {
                    _uiState.value = _uiState.value.copy(isLoggedIn = true)
                    _event.value = AuthEvent.NavigateToMain
                }
                is AuthResult.NeedsProfile -> {
                    // An account without a completed profile goes to setup, and pendingMedium
                    // records which sign-in path produced it.
                    pendingSignUpId = result.signUpId
                    pendingDisplayName = result.displayName
                    pendingMedium = "email"
                    _event.value = AuthEvent.NavigateToSetupProfile
                }
                is AuthResult.Error -> {
                    _uiState.value = _uiState.value.copy(error = result.message)
                }
                else -> {}
            }
            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }

    fun sendPasswordReset(email: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            // The repository reports a sent reset email as NeedsVerification, which is mapped here
            // to PasswordResetSent. Success or any other kind produces no event and no error.
            when (val result = authRepository.sendPasswordReset(email)) {
                is AuthResult.NeedsVerification -> {
                    // reuse NeedsVerification to signal success
                    _event.value = AuthEvent.PasswordResetSent
                }
                is AuthResult.Error -> {
                    _uiState.value = _uiState.value.copy(error = result.message)
                }
                else -> {}
            }
            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }

    // ── Google Sign-In ──
    fun signInWithGoogle(context: Context) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            // Mirrors signInWithEmailPassword, except that the caller's context goes to the
            // repository and the medium is recorded as google.
            when (val result = authRepository.signInWithGoogle(context)) {
                is AuthResult.Success -> {
                    _uiState.value = _uiState.value.copy(isLoggedIn = true)
                    _event.value = AuthEvent.NavigateToMain
                }
                is AuthResult.NeedsProfile -> {
                    pendingSignUpId = result.signUpId
                    pendingDisplayName = result.displayName
                    pendingMedium = "google"
                    _event.value = AuthEvent.NavigateToSetupProfile
                }
                is AuthResult.Error -> {
                    _uiState.value = _uiState.value.copy(error = result.message)
                }
                else -> {}
            }
            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }

    // ── Profile Completion (salvare profil medical) ──
    fun completeSetupProfile(
        fullName: String,
        phone: String = "",
        bloodType: String = "",
        allergies: String = "",
        conditions: String = "",
        medications: String = "",
        emergencyName: String = "",
        emergencyPhone: String = "",
        notes: String = "",
        dateOfBirth: String = "",
        gender: String = ""
    ) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            // Every text field is trimmed before saving except gender, which is stored as given.
            val profile = UserProfile(
                fullName = fullName.trim(),
                phoneNumber = phone.trim(),
                bloodType = bloodType.trim(),
                allergies = allergies.trim(),
                medicalConditions = conditions.trim(),
                medications = medications.trim(),
                emergencyContacts = if (emergencyName.isNotBlank() || emergencyPhone.isNotBlank()) {
                    // A single contact is created when either the name or the phone is non-blank.
                    // For example, name "Mum" with a blank phone yields one contact whose phone is
                    // "".
                    listOf(EmergencyContact(name = emergencyName.trim(), phone = emergencyPhone.trim()))
                } else emptyList(),
                notes = notes.trim(),
                dateOfBirth = dateOfBirth.trim(),
                gender = gender
            )
            // Salvează profilul medical, folosind pendingSignUpId ca uid explicit (altfel uid-ul utilizatorului curent)
            val uid = pendingSignUpId.ifBlank { authRepository.currentFirebaseUser?.uid ?: "" }
            // uid is pendingSignUpId if set, otherwise the current Firebase user's uid, otherwise
            // an empty string. After a Google NeedsProfile result with signUpId "u1", the profile
            // goes to "u1" even if another user is current.
            authRepository.saveUserProfile(uid, profile)
            // Clearing the pending flag also updates uiState through the profilePending collector
            // in init.
            authRepository.setProfilePending(false)

            // The state change and the NavigateToMain event do not depend on anything
            // saveUserProfile returns.
            _uiState.value = _uiState.value.copy(isLoading = false, info = null, isLoggedIn = true)
            _event.value = AuthEvent.NavigateToMain
        }
    }

    fun signOut() {
        viewModelScope.launch {
            authRepository.signOut()
            // Replaces the whole state with defaults instead of copying it, which drops any error,
            // info and loading flags. The pending fields below keep their values.
            _uiState.value = AuthUiState()
        }
    }

    /**
     * Called by the UI after handling an event, so that a later identical event is delivered
     * again.
     */
    fun clearEvent() { _event.value = null }
    fun clearError() { _uiState.value = _uiState.value.copy(error = null) }
    fun dismissInfo() { _uiState.value = _uiState.value.copy(info = null) }

    // Variabile temporare pentru pending verification (signUpId, medium, etc.)
    var pendingSignUpId: String = ""
    /**
     * These public fields can be read and written from outside as well as by the actions above.
     * pendingSignUpId and pendingMedium are set on every path that raises NavigateToSetupProfile.
     */
    var pendingMedium: String = ""
    var pendingDisplayName: String = ""
    var pendingEmail: String = ""

    /**
     * Only the email OTP flow reads these, and they keep their values until the next
     * sendEmailVerificationCode overwrites them.
     */
    private var pendingOtpEmail: String = ""
    private var pendingOtpPassword: String = ""

    var pendingRegisterMode = false
    var pendingForgotMode = false

    // Email curent — deleagă la repository
    val currentEmail: String?
        get() = authRepository.currentEmail
}
