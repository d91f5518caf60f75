/*
 * Shows the profile setup screen with the shared auth view model and sends the user to Home once
 * setup completes.
 */
package com.prirotra.sar.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirotra.sar.ui.screens.auth.AuthViewModel
import com.prirotra.sar.ui.screens.auth.SetupProfileScreen

/**
 * Content of the SetupProfile destination.
 */
class SetupProfileDestination(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
        SetupProfileScreen(
            viewModel = authViewModel,
            onNavigateToMain = {
                navController.navigate(Screen.Home.route) {
                    // Clearing up to and including Welcome drops the sign-in screens beneath Home,
                    // so Back cannot reopen profile setup.
                    popUpTo(Screen.Welcome.route) { inclusive = true }
                }
            }
        )
    }
}

/** Content of the destination for the nav host's entry [entry]. */
@Composable
internal fun AnimatedContentScope.setupProfileScreen(
    authViewModel: AuthViewModel,
    navController: NavHostController,
    entry: NavBackStackEntry,
) = with(SetupProfileDestination(authViewModel, navController)) { invoke(entry) }
