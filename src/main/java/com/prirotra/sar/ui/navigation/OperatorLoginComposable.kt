/*
 * Renders the operator login screen and, on successful login, navigates to the hub. The
 * OperatorViewModel created here belongs to this back stack entry, so the hub and chat
 * destinations fetch the same instance from it.
 */
package com.prirotra.sar.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirotra.sar.ui.screens.operator.OperatorLoginScreen
import com.prirotra.sar.ui.screens.operator.OperatorViewModel

internal class OperatorLoginComposable(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        val vm: OperatorViewModel = hiltViewModel()
        // launchSingleTop stops a repeated success callback from stacking a second hub entry on
        // top of one already shown.
        OperatorLoginScreen(vm, onConnected = {
            navController.navigate(Screen.OperatorHub.route) { launchSingleTop = true }
        })
    }
}

/** Content of the destination for the nav host's entry [entry]. */
@Composable
internal fun AnimatedContentScope.operatorLoginScreen(
    navController: NavHostController,
    entry: NavBackStackEntry,
) = with(OperatorLoginComposable(navController)) { Content(entry) }
