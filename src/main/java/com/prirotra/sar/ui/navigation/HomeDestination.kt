/*
 * Shows the home screen with its view model and sends its SOS action to the SOS flow destination.
 */
package com.prirotra.sar.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirotra.sar.ui.screens.home.HomeScreen
import com.prirotra.sar.ui.screens.home.HomeViewModel

/**
 * Content of the Home destination.
 */
class HomeDestination(
    private val homeViewModel: HomeViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
        // With launchSingleTop, another SOS tap while the SOS flow is already on top does not push
        // a second copy.
        HomeScreen(
            viewModel = homeViewModel,
            onSOSTrigger = {
                navController.navigate(Screen.SOSFlow.route) { launchSingleTop = true }
            },
            onOperatorMode = {
                navController.navigate(Screen.OperatorLogin.route) { launchSingleTop = true }
            }
        )
    }
}

/** Content of the destination for the nav host's entry [entry]. */
@Composable
internal fun AnimatedContentScope.homeScreen(
    homeViewModel: HomeViewModel,
    navController: NavHostController,
    entry: NavBackStackEntry,
) = with(HomeDestination(homeViewModel, navController)) { invoke(entry) }
