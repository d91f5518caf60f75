/*
 * Shows the operator hub using the OperatorViewModel owned by the login entry, opens a chat for a
 * chosen SOS id, and logs out by unwinding the stack.
 */
package com.prirotra.sar.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirotra.sar.ui.screens.operator.OperatorHubScreen
import com.prirotra.sar.ui.screens.operator.OperatorViewModel

internal class OperatorHubComposable(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Scoping to the login entry shares login's view model instance; getBackStackEntry throws
        // if login is not on the back stack, so the hub must be reached through login.
        val vm: OperatorViewModel = hiltViewModel(
            navController.getBackStackEntry(Screen.OperatorLogin.route)
        )
        OperatorHubScreen(
            viewModel       = vm,
            onOpenChat      = { sosId -> navController.navigate(Screen.OperatorChat.route(sosId)) },
            onBack          = {
                navController.popBackStack(Screen.OperatorLogin.route, inclusive = true)
            }
        )
    }
}

/** Content of the destination for the nav host's entry [entry]. */
@Composable
internal fun AnimatedContentScope.operatorHubScreen(
    navController: NavHostController,
    entry: NavBackStackEntry,
) = with(OperatorHubComposable(navController)) { Content(entry) }
