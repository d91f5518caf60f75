/*
 * Builds the email sign-in screen for one back-stack entry: it reads the register flag and maps
 * the screen's back, profile-setup and home callbacks to calls on the shared nav controller.
 */
package com.prirotra.sar.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirotra.sar.ui.screens.auth.AuthViewModel
import com.prirotra.sar.ui.screens.auth.EmailAuthScreen

/**
 * Content of the EmailAuth destination.
 * The optional "register" argument opens the screen in register mode.
 */
class EmailAuthDestination(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
        // A missing arguments bundle gives false, and so does an absent key, so only an explicit
        // true opens register mode.
        val startInRegisterMode = backStack.arguments?.getBoolean("register") ?: false
        EmailAuthScreen(
            viewModel = authViewModel,
            startInRegisterMode = startInRegisterMode,
            onBack = { navController.popBackStack() },
            onNavigateToSetupProfile = {
                navController.navigate(Screen.SetupProfile.route) { launchSingleTop = true }
            },
            onNavigateToMain = {
                navController.navigate(Screen.Home.route) {
                    // Popping up to Welcome inclusive removes Welcome and this screen, so Back
                    // from Home cannot return to sign-in.
                    popUpTo(Screen.Welcome.route) { inclusive = true }
                }
            }
        )
    }
}

/** Content of the destination for the nav host's entry [entry]. */
@Composable
internal fun AnimatedContentScope.emailAuthScreen(
    authViewModel: AuthViewModel,
    navController: NavHostController,
    entry: NavBackStackEntry,
) = with(EmailAuthDestination(authViewModel, navController)) { invoke(entry) }
