/*
 * Shows the running call's transcript and SOS id, read from the SOS view model's state; Back
 * simply pops this screen.
 */
package com.prirotra.sar.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirotra.sar.ui.screens.sos.CallTranscriptScreen
import com.prirotra.sar.ui.screens.sos.SOSViewModel

internal class CallTranscriptRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Scope the view model to the SOS flow entry so the transcript of the running call is shown
        val sosEntry = navController.getBackStackEntry(Screen.SOSFlow.route)
        // getBackStackEntry throws if the SOS flow entry has left the stack, so this screen only
        // works while opened on top of that flow.
        val sosViewModel: SOSViewModel = hiltViewModel(sosEntry)
        // collectAsState recomposes the screen on each state emission, so the transcript follows
        // the call as it updates.
        val uiState by sosViewModel.uiState.collectAsState()
        CallTranscriptScreen(
            transcript = uiState.callTranscript,
            sosId = uiState.sosId,
            onBack = { navController.popBackStack() }
        )
    }
}

/** Content of the destination for the nav host's entry [entry]. */
@Composable
internal fun AnimatedContentScope.callTranscriptScreen(
    navController: NavHostController,
    entry: NavBackStackEntry,
) = with(CallTranscriptRoute(navController)) { invoke(entry) }
