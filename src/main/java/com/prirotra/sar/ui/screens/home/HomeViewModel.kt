/*
 * Home's view model: holds whether the user is banned and why, for Home and the nav host. Both
 * start clear and are set together when the SOS flow reports a ban through setBanReason.
 */
package com.prirotra.sar.ui.screens.home

import androidx.lifecycle.ViewModel
import com.prirotra.sar.data.local.UserPreferencesDataStore
import com.prirotra.sar.data.remote.PrirotraClient
import com.prirotra.sar.data.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Ban status for Home. The server tells of a ban only in answer to an SOS, so the user counts as
 * not banned until the SOS flow reports one through [setBanReason].
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val prirotraClient: PrirotraClient,
    private val dataStore: UserPreferencesDataStore,
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _isBanned = MutableStateFlow<Boolean?>(false)
    val isBanned: StateFlow<Boolean?> = _isBanned.asStateFlow()

    private val _banReason = MutableStateFlow<String?>(null)
    val banReason: StateFlow<String?> = _banReason.asStateFlow()

    fun setBanReason(reason: String?) {
        _banReason.value = reason
        _isBanned.value = true
    }
}
