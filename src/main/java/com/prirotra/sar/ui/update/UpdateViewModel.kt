/*
 * Turns the repository's update check and download progress into one UpdateUi value that the
 * dialog observes. On creation it checks once and publishes an Offer if a release comes back.
 * accept runs a download whose steps become Downloading, Install, NeedsPermission or Failed, and
 * permissionMayHaveChanged and dismiss then adjust that state.
 */
package com.prirotra.sar.ui.update

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prirotra.sar.data.update.AppUpdateRepository
import com.prirotra.sar.data.update.DownloadState
import com.prirotra.sar.data.update.UpdateInfo
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the update dialog.
 *
 * It checks once on creation. Checking never downloads anything; the APK only
 * arrives after [accept] is called.
 */
@HiltViewModel
class UpdateViewModel @Inject constructor(
    private val repository: AppUpdateRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<UpdateUi>(UpdateUi.None)
    val state: StateFlow<UpdateUi> = _state.asStateFlow()

    /**
     * Holds the running download so that a repeated accept or a dismiss can cancel it.
     */
    private var job: Job? = null

    init {
        viewModelScope.launch {
            // A null result leaves the state at None, so no dialog appears.
            repository.checkForUpdate()?.let { _state.value = UpdateUi.Offer(it) }
        }
    }

    fun accept(info: UpdateInfo) {
        // Cancelling first stops an earlier download from writing its progress into the same
        // state.
        job?.cancel()
        job = viewModelScope.launch {
            _state.value = UpdateUi.Downloading(info, 0)
            repository.download(info).collect { step ->
                _state.value = when (step) {
                    is DownloadState.Progress ->
                        UpdateUi.Downloading(info, step.percent)
                    is DownloadState.Done ->
                        if (repository.canInstall()) UpdateUi.Install(step.file)
                        else UpdateUi.NeedsPermission(info, step.file)
                    is DownloadState.Failed ->
                        UpdateUi.Failed(info, step.reason)
                }
            }
        }
    }

    /** The user may have granted install permission since the download finished. */
    fun permissionMayHaveChanged() {
        val current = _state.value
        // Only NeedsPermission is moved on, so calling this while Downloading or Failed changes
        // nothing.
        if (current is UpdateUi.NeedsPermission && repository.canInstall()) {
            _state.value = UpdateUi.Install(current.file)
        }
    }

    fun installIntent(file: File) = repository.installIntent(file)

    fun allowInstallIntent(): Intent = repository.allowInstallIntent()

    fun dismiss() {
        // Cancelling stops later download steps from overwriting None after the dialog closes.
        job?.cancel()
        _state.value = UpdateUi.None
    }
}
