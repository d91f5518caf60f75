/*
 * Connects the sign-in screen to navigation with an AuthViewModel passed in from outside. Back and
 * the auth-choice action each pop one entry. The email action opens email auth in sign-in mode,
 * success goes to Home, and a new Google account goes to profile setup.
 */
package com.prirotra.sar.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirotra.sar.ui.screens.auth.AuthViewModel
import com.prirotra.sar.ui.screens.auth.SignInScreen

/**
 * authViewModel comes in through the constructor, so the caller controls its lifetime rather than
 * this back stack entry.
 */
internal class SignInComposable(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController
) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        SignInScreen(
            viewModel = authViewModel,
            onBack = {
                navController.popBackStack()
            },
            onNavigateToWelcome = {
                navController.popBackStack()
            },
            onNavigateToEmailLogin = {
                navController.navigate(Screen.EmailAuth.route(register = false))
            },
            onNavigateToSetupProfile = {
                navController.navigate(Screen.SetupProfile.route) { launchSingleTop = true }
            },
            onNavigateToMain = {
                navController.navigate(Screen.Home.route) {
                    // Removing Welcome inclusively, along with everything above it, clears the
                    // auth screens before Home is added, so Back from Home cannot return to
                    // sign-in.
                    popUpTo(Screen.Welcome.route) { inclusive = true }
                }
            }
        )
    }
}

/** Content of the destination for the nav host's entry [entry]. */
@Composable
internal fun AnimatedContentScope.signInScreen(
    authViewModel: AuthViewModel,
    navController: NavHostController,
    entry: NavBackStackEntry,
) = with(SignInComposable(authViewModel, navController)) { Content(entry) }
