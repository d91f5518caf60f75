/*
 * Keeps the settings screen's state in one StateFlow. Long-running collectors started in init copy
 * the repository's settings, the signed-in user's profile and the client's connection state into
 * it. Most user actions write through the repository and let those collectors bring the new value
 * back into state. Server fields, profile edits and contacts are changed in state directly
 * instead. Photo actions update state as soon as they finish and bump photoVersion each time, and
 * gesture changes also start or stop the foreground detection service.
 */
package com.prirotra.sar.ui.screens.settings

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prirotra.sar.data.model.EmergencyContact
import com.prirotra.sar.data.model.GestureType
import com.prirotra.sar.data.model.UserProfile
import com.prirotra.sar.data.remote.PrirotraClient
import com.prirotra.sar.data.repository.ProfilePhotoRepository
import com.prirotra.sar.data.repository.UserProfileRepository
import com.prirotra.sar.service.SOSGestureService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Hilt builds this with the application context, so service start and stop calls never hold on to
 * an Activity.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val userProfileRepository: UserProfileRepository,
    private val prirotraClient: PrirotraClient,
    private val profilePhotos: ProfilePhotoRepository,
    @ApplicationContext private val appContext: Context
) : ViewModel() {

    /**
     * Several collectors write here at once, so every change goes through update, which retries on
     * conflict, instead of a plain read-then-assign.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        // flatMapLatest cancels the previous profile flow whenever the auth id changes, so a user
        // switch stops the old user's profile from reaching state.
        viewModelScope.launch {
            // මුලින්ම authUserId ලැබෙනතුරු බලාගෙන, ඊට පස්සේ userProfile එක කනවා
            userProfileRepository.authUserId
                .flatMapLatest { uid ->
                    if (uid.isNotBlank()) userProfileRepository.userProfileFlow(uid)
                    else userProfileRepository.userProfile
                }
                .collect { profile ->
                    _uiState.update { it.copy(profile = profile) }
                }
        }

        // Start/stop the foreground detection service based on whether
        // any gesture is enabled.
        viewModelScope.launch {
            // The service is synced on every emission, including the first one at startup, so it
            // always follows the stored gesture map rather than only user toggles.
            userProfileRepository.gestureSettings.collect { gestures ->
                _uiState.update { it.copy(gestureSettings = gestures) }
                syncServiceState(gestures)
            }
        }

        viewModelScope.launch {
            // combine emits only after all three sources have emitted once, then on any change;
            // each emission replaces host, port and URL in state, including values typed through
            // the update functions below.
            combine(
                userProfileRepository.serverHost,
                userProfileRepository.serverPort,
                userProfileRepository.serverWsUrl
            ) { host, port, wsUrl -> Triple(host, port, wsUrl) }
                .collect { (host, port, wsUrl) ->
                    _uiState.update {
                        it.copy(serverHost = host, serverPort = port, serverWsUrl = wsUrl)
                    }
                }
        }

        viewModelScope.launch {
            userProfileRepository.countdownSeconds.collect { secs ->
                _uiState.update { it.copy(countdownSeconds = secs) }
            }
        }

        viewModelScope.launch {
            userProfileRepository.language.collect { lang ->
                _uiState.update { it.copy(language = lang) }
            }
        }

        viewModelScope.launch {
            userProfileRepository.soundEnabled.collect { sound ->
                _uiState.update { it.copy(soundEnabled = sound) }
            }
        }

        viewModelScope.launch {
            userProfileRepository.darkTheme.collect { dark ->
                _uiState.update { it.copy(darkTheme = dark) }
            }
        }

        viewModelScope.launch {
            // Connect and disconnect calls never change state themselves; the status shown comes
            // only from this collector.
            prirotraClient.connectionState.collect { state ->
                _uiState.update { it.copy(connectionState = state) }
            }
        }
    }

    /**
     * Blank emails are ignored; photoVersion is bumped even when the file path is unchanged, so
     * the view can tell that the image content may have changed.
     */
    fun loadPhoto(email: String) {
        if (email.isBlank()) return
        // Show any already-cached file instantly (works offline) ...
        _uiState.update { it.copy(photoFile = profilePhotos.localFile(email), photoVersion = it.photoVersion + 1) }
        // ... then reconcile with the server copy in the background.
        viewModelScope.launch {
            // Only a successful refresh replaces the file; on failure the cached file set above
            // stays.
            profilePhotos.refresh(email).onSuccess { file ->
                _uiState.update { it.copy(photoFile = file, photoVersion = it.photoVersion + 1) }
            }
        }
    }

    fun changePhoto(email: String, uri: Uri) {
        // While an upload or removal is running, further calls return at once, so two photo
        // operations never overlap; the old status message is cleared.
        if (email.isBlank() || _uiState.value.photoBusy) return
        _uiState.update { it.copy(photoBusy = true, statusMessage = null) }
        viewModelScope.launch {
            profilePhotos.upload(email, uri)
                .onSuccess { file ->
                    _uiState.update {
                        it.copy(
                            photoFile = file,
                            photoVersion = it.photoVersion + 1,
                            photoBusy = false,
                            statusMessage = "Poza a fost salvată."
                        )
                    }
                }
                .onFailure { e ->
                    Log.e("ProfilePhoto", "upload failed", e)
                    // The error text uses the exception message, or its class's simple name when
                    // the message is null.
                    _uiState.update { it.copy(photoBusy = false, statusMessage = "Nu am putut salva poza: ${e.message ?: e.javaClass.simpleName}") }
                }
        }
    }

    fun removePhoto(email: String) {
        if (email.isBlank() || _uiState.value.photoBusy) return
        _uiState.update { it.copy(photoBusy = true, statusMessage = null) }
        viewModelScope.launch {
            // Success sets photoFile to null so the view falls back to the default image.
            profilePhotos.remove(email)
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            photoFile = null,
                            photoVersion = it.photoVersion + 1,
                            photoBusy = false,
                            statusMessage = "Ai revenit la imaginea implicită."
                        )
                    }
                }
                .onFailure { e ->
                    Log.e("ProfilePhoto", "remove failed", e)
                    _uiState.update { it.copy(photoBusy = false, statusMessage = "Nu am putut șterge poza: ${e.message ?: e.javaClass.simpleName}") }
                }
        }
    }

    /**
     * Switching edit mode in either direction also resets isSaving to false.
     */
    fun toggleProfileEdit() { _uiState.update { it.copy(isEditingProfile = !it.isEditingProfile, isSaving = false) } }
    fun updateProfile(profile: UserProfile) { _uiState.update { it.copy(profile = profile) } }
    fun saveProfile() {
        _uiState.update { it.copy(isSaving = true) }
        viewModelScope.launch {
            // The uid is a one-time snapshot of the auth id; with no signed-in user the profile is
            // saved through the repository's default path.
            val uid = userProfileRepository.authUserId.first()
            if (uid.isNotBlank()) {
                userProfileRepository.saveProfileForUser(uid, _uiState.value.profile)
            } else {
                userProfileRepository.saveProfile(_uiState.value.profile)
            }
            // This runs only after the save call returns, leaving edit mode, ending isSaving and
            // telling the user.
            _uiState.update { it.copy(isEditingProfile = false, isSaving = false, statusMessage = "Profil salvat cu succes") }
        }
    }
    fun setGestureEnabled(gesture: GestureType, enabled: Boolean) {
        viewModelScope.launch {
            // Only persists the change; the gestureSettings collector then updates state and the
            // service.
            userProfileRepository.setGestureEnabled(gesture, enabled)
        }
    }

    fun updateServerHost(host: String) { _uiState.update { it.copy(serverHost = host) } }
    /**
     * Input that is not an integer is ignored, so typing "80a" keeps the previous port.
     */
    fun updateServerPort(port: String) { port.toIntOrNull()?.let { p -> _uiState.update { it.copy(serverPort = p) } } }
    fun updateServerWsUrl(url: String) { _uiState.update { it.copy(serverWsUrl = url) } }

    fun connectToServer() {
        // State is read before launching, so later edits do not affect this connection attempt.
        val state = _uiState.value
        // A blank WebSocket URL is passed as null.
        viewModelScope.launch {
            // The address connected to is stored, so every server call uses it.
            userProfileRepository.setServerHost(state.serverHost)
            userProfileRepository.setServerPort(state.serverPort)
            userProfileRepository.setServerWsUrl(state.serverWsUrl)
            prirotraClient.connectAll(
                ws = state.serverWsUrl.takeIf { it.isNotBlank() },
                host = state.serverHost,
                port = state.serverPort,
            )
        }
    }

    fun disconnectFromServer() {
        // Called directly on the caller's thread, not launched in a coroutine.
        prirotraClient.disconnectPermanently()
    }

    fun setSoundEnabled(enabled: Boolean) {
        // Like the setters below, this only persists; the matching collector in init brings the
        // value into state.
        viewModelScope.launch {
            userProfileRepository.setSoundEnabled(enabled)
        }
    }

    fun setDarkTheme(enabled: Boolean) {
        viewModelScope.launch {
            userProfileRepository.setDarkTheme(enabled)
        }
    }

    fun updateLanguage(lang: String) {
        viewModelScope.launch {
            userProfileRepository.setLanguage(lang)
        }
    }

    fun updateCountdownSeconds(seconds: Int) {
        viewModelScope.launch {
            userProfileRepository.setCountdownSeconds(seconds)
        }
    }

    fun addContact(name: String, phone: String) {
        val current = _uiState.value.profile
        // The contact is appended without a duplicate check, so adding the same name and phone
        // twice stores two entries.
        val updated = current.copy(
            emergencyContacts = current.emergencyContacts + EmergencyContact(name = name, phone = phone)
        )
        // State is updated first so the list changes at once; the same snapshot is then saved.
        _uiState.update { it.copy(profile = updated) }
        // contact එකක් add කළාම DB එකටත් immediately save කරනවා
        viewModelScope.launch { saveCurrentProfile(updated) }
    }

    /**
     * Removes every contact whose id matches; an unknown id leaves the list unchanged but still
     * triggers a save.
     */
    fun removeContact(contactId: String) {
        val current = _uiState.value.profile
        val updated = current.copy(
            emergencyContacts = current.emergencyContacts.filter { it.id != contactId }
        )
        _uiState.update { it.copy(profile = updated) }
        viewModelScope.launch { saveCurrentProfile(updated) }
    }

    /**
     * Uses the same uid routing as saveProfile, but leaves the editing flags alone.
     */
    private suspend fun saveCurrentProfile(profile: UserProfile) {
        val uid = userProfileRepository.authUserId.first()
        if (uid.isNotBlank()) {
            userProfileRepository.saveProfileForUser(uid, profile)
        } else {
            userProfileRepository.saveProfile(profile)
        }
    }

    /**
     * Returns a separate flow that is not wired into uiState; a blank id gives a single default
     * UserProfile.
     */
    fun getUserProfile(userId: String): Flow<UserProfile> {
        return if (userId.isNotBlank()) {
            userProfileRepository.userProfileFlow(userId)
        } else {
            flowOf(UserProfile())
        }
    }

    private fun syncServiceState(gestures: Map<GestureType, Boolean>) {
        // One enabled gesture is enough to run the service; an empty map or all false stops it.
        if (gestures.values.any { it }) {
            SOSGestureService.start(appContext)
        } else {
            SOSGestureService.stop(appContext)
        }
    }
}
