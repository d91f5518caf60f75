/*
 * Shows the welcome screen and turns its callbacks into navigation. Creating an account opens
 * email auth in register mode, and sign-in and profile setup push their screens. Once the user is
 * authenticated, the stack is replaced with Home.
 */
package com.prirotra.sar.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirotra.sar.ui.screens.auth.AuthViewModel
import com.prirotra.sar.ui.screens.auth.WelcomeScreen

internal class WelcomeRoute(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        WelcomeScreen(
            viewModel = authViewModel,
            onNavigateToEmailAuth = {
                navController.navigate(Screen.EmailAuth.route(register = true))
            },
            onNavigateToSignIn = { navController.navigate(Screen.SignIn.route) },
            onNavigateToSetupProfile = {
                navController.navigate(Screen.SetupProfile.route) { launchSingleTop = true }
            },
            onNavigateToMain = {
                navController.navigate(Screen.Home.route) {
                    // Welcome is popped inclusively, so Back from Home cannot return to the
                    // welcome screen.
                    popUpTo(Screen.Welcome.route) { inclusive = true }
                }
            }
        )
    }
}

/** Content of the destination for the nav host's entry [entry]. */
@Composable
internal fun AnimatedContentScope.welcomeScreen(
    authViewModel: AuthViewModel,
    navController: NavHostController,
    entry: NavBackStackEntry,
) = with(WelcomeRoute(authViewModel, navController)) { invoke(entry) }
