/*
 * Hosts the SOS flow destination. It starts an SOS through a view model scoped to this back stack
 * entry, which the transcript destination later reuses. It then maps the screen's outcomes to
 * navigation: error and user deletion go back to Home, and a transcript request opens the
 * transcript screen.
 */
package com.prirotra.sar.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirotra.sar.ui.screens.home.HomeViewModel
import com.prirotra.sar.ui.screens.sos.SOSFlowScreen
import com.prirotra.sar.ui.screens.sos.SOSViewModel

internal class SOSFlowRoute(
    private val navController: NavHostController,
    private val homeViewModel: HomeViewModel,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val sosViewModel: SOSViewModel = hiltViewModel()
        // Keyed on Unit, startSOS runs once when the entry enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            sosViewModel.startSOS()
        }
        // On deletion, the reason goes to the Home view model before the pop, so it is already set
        // when Home is on top again; popping with inclusive false keeps Home itself.
        SOSFlowScreen(
            viewModel = sosViewModel,
            onError = { navController.popBackStack(Screen.Home.route, false) },
            onViewTranscript = { navController.navigate(Screen.CallTranscript.route) { launchSingleTop = true } },
            onUserDeleted = { reason ->
                homeViewModel.setBanReason(reason)
                navController.popBackStack(Screen.Home.route, false)
            }
        )
    }
}

/** Content of the destination for the nav host's entry [entry]. */
@Composable
internal fun AnimatedContentScope.sosFlowScreen(
    navController: NavHostController,
    homeViewModel: HomeViewModel,
    entry: NavBackStackEntry,
) = with(SOSFlowRoute(navController, homeViewModel)) { invoke(entry) }
