/*
 * Shows a single SOS chat, taking its id from the route arguments and reusing the
 * OperatorViewModel held by the login entry, so the chat and the hub read the same state.
 */
package com.prirotra.sar.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.prirotra.sar.ui.screens.operator.OperatorChatScreen
import com.prirotra.sar.ui.screens.operator.OperatorViewModel

internal class OperatorChatComposable(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // If the sosId argument is missing, the composable returns before drawing anything, which
        // leaves the destination blank.
        val sosId = backStackEntry.arguments?.getString("sosId") ?: return
        val vm: OperatorViewModel = hiltViewModel(
            navController.getBackStackEntry(Screen.OperatorLogin.route)
        )
        OperatorChatScreen(
            sosId   = sosId,
            viewModel = vm,
            onBack    = { navController.popBackStack() }
        )
    }
}

/** Content of the destination for the nav host's entry [entry]. */
@Composable
internal fun AnimatedContentScope.operatorChatScreen(
    navController: NavHostController,
    entry: NavBackStackEntry,
) = with(OperatorChatComposable(navController)) { Content(entry) }
