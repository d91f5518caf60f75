package com.prirotra.sar.ui.screens.home

import androidx.lifecycle.ViewModel
import com.prirotra.sar.data.local.UserPreferencesDataStore
import com.prirotra.sar.data.remote.PrirotraClient
import com.prirotra.sar.data.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val prirotraClient: PrirotraClient,
    private val dataStore: UserPreferencesDataStore,
    private val authRepository: AuthRepository,
) : ViewModel()
