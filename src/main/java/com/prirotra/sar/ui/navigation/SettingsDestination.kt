/*
 * Shows the settings screen with its own view model and the shared auth view model, and handles
 * the Welcome callback by signing out first and then resetting navigation.
 */
package com.prirotra.sar.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirotra.sar.ui.screens.auth.AuthViewModel
import com.prirotra.sar.ui.screens.settings.SettingsScreen
import com.prirotra.sar.ui.screens.settings.SettingsViewModel

/**
 * Content of the Settings destination.
 * Signing out clears the whole back stack and returns to Welcome.
 */
class SettingsDestination(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
        // hiltViewModel scopes this view model to the current back-stack entry, so each Settings
        // visit gets one that is cleared when the entry is popped.
        val settingsViewModel: SettingsViewModel = hiltViewModel()
        SettingsScreen(
            viewModel = settingsViewModel,
            authViewModel = authViewModel,
            onNavigateToWelcome = {
                authViewModel.signOut()
                navController.navigate(Screen.Welcome.route) {
                    // popUpTo(0) inclusive removes every existing entry, leaving Welcome as the
                    // only destination after sign-out.
                    popUpTo(0) { inclusive = true }
                }
            }
        )
    }
}

/** Content of the destination for the nav host's entry [entry]. */
@Composable
internal fun AnimatedContentScope.settingsScreen(
    authViewModel: AuthViewModel,
    navController: NavHostController,
    entry: NavBackStackEntry,
) = with(SettingsDestination(authViewModel, navController)) { invoke(entry) }
