/*
 * Each connection state sets isConnected in the view model's UI state, and a CONNECTED state first
 * triggers refreshIceServers.
 */
package com.prirotra.sar.ui.screens.sos

import com.prirotra.sar.data.remote.ConnectionState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ConnectionStateCollector(
    private val viewModel: SOSViewModel,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        // This runs on every CONNECTED emission, so a repeated CONNECTED value calls
        // refreshIceServers again.
        if (value == ConnectionState.CONNECTED) viewModel.refreshIceServers()
        viewModel._uiState.update { it.copy(serverConnected = value == ConnectionState.CONNECTED) }
    }
}
