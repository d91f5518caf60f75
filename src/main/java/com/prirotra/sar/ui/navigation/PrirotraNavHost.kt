/*
 * Builds the app's single navigation graph inside a Scaffold and decides which screen opens first,
 * from the login and profile state of the shared AuthViewModel. The current back-stack route
 * drives two things: whether the bottom bar shows, and which screen the bar marks as selected. An
 * incoming SOS request is copied into local state and handed back to the caller at once. A
 * separate effect then routes it once the ban and login state allow. One AuthViewModel and one
 * HomeViewModel are created here and passed to the screens, so those screens share the same
 * instances.
 */
package com.prirotra.sar.ui.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.prirotra.sar.ui.screens.auth.AuthViewModel
import com.prirotra.sar.ui.screens.home.HomeViewModel
import kotlinx.coroutines.delay

/**
 * Fade length in milliseconds for the tween used by default transitions and by the Home fades.
 */
private const val ANIM_DURATION = 300

/**
 * A [triggerSos] request is kept pending until it can be routed: banned users go to Home,
 * logged-in users go to the SOS flow, otherwise the request expires after a short delay.
 */
@Composable
fun PrirotraNavHost(
    triggerSos: Boolean,
    onSosConsumed: () -> Unit,
) {
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route

    val authViewModel: AuthViewModel = hiltViewModel()
    val authState by authViewModel.uiState.collectAsState()
    val homeViewModel: HomeViewModel = hiltViewModel()
    // currentRoute holds the route pattern rather than the filled-in path, so the email entry must
    // match the composable's pattern string exactly, placeholder included, or the bar would appear
    // on that screen.
    val authRoutes = setOf(
        Screen.Welcome.route,
        Screen.EmailAuth.ROUTE_WITH_ARGS,
        Screen.SetupProfile.route,
        Screen.SignIn.route,
    )
    val operatorRoutes = setOf(Screen.OperatorLogin.route, Screen.OperatorHub.route, Screen.OperatorChat.route)
    val isInSOSFlow = currentRoute == Screen.SOSFlow.route
    val isInAuthFlow = currentRoute in authRoutes
    // The prefix check also hides the bar for any route that starts with "operator_chat/", beyond
    // the three exact operator routes.
    val isInOperatorFlow = currentRoute in operatorRoutes ||
        currentRoute?.startsWith("operator_chat/") == true

    // Kept with remember, so it lasts across recompositions but not across a configuration change.
    var pendingSos by remember { mutableStateOf(false) }

    // The flag is handed back right away so the caller can reset it, and a later true can start
    // this effect again; from here on the request lives only in pendingSos.
    LaunchedEffect(triggerSos) {
        if (triggerSos) {
            pendingSos = true
            onSosConsumed()
        }
    }

    val bannedNow by homeViewModel.isBanned.collectAsState()
    // A change to any key cancels and restarts this effect, which cancels the running delay too.
    // For example, if login finishes 2 seconds into the 4000 ms wait, the effect runs again and
    // opens the SOS flow instead of dropping the request.
    LaunchedEffect(pendingSos, authState.isLoggedIn, bannedNow) {
        if (!pendingSos) return@LaunchedEffect
        // Only an explicit true counts as banned; a null value falls through to the login check.
        if (bannedNow == true) {
            navController.navigate(Screen.Home.route) {
                launchSingleTop = true
            }
            pendingSos = false
            return@LaunchedEffect
        }
        if (authState.isLoggedIn) {
            navController.navigate(Screen.SOSFlow.route) {
                launchSingleTop = true
            }
            pendingSos = false
        } else {
            delay(4000)
            pendingSos = false
        }
    }

    // This is recomputed on every recomposition. A logged-in user whose profile is still pending
    // starts at SetupProfile; a logged-out user starts at Welcome whatever the profile flag says.
    val startDest = when {
        !authState.isLoggedIn ->
            Screen.Welcome.route
        authState.profilePending ->
            Screen.SetupProfile.route
        else ->
            Screen.Home.route
    }

    val navBg = MaterialTheme.colorScheme.background

    // The bottom bar is left out entirely during the SOS, auth and operator flows, so those
    // screens get no bar padding from it.
    Scaffold(
        bottomBar = {
            if (!isInSOSFlow && !isInAuthFlow && !isInOperatorFlow) {
                BottomNavBar(
                    currentRoute = currentRoute,
                    onSelect = { screen ->
                        navController.navigate(screen.route) {
                            // Popping to the start destination with saveState and restoreState
                            // keeps each tab's own back stack. launchSingleTop stops a repeat tap
                            // from stacking a second copy of the tab.
                            popUpTo(navController.graph.findStartDestination().id) {
                                saveState = true
                            }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                )
            }
        },
        containerColor = navBg,
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = startDest,
            modifier = Modifier
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding),
            enterTransition = { fadeIn(tween(ANIM_DURATION)) },
            exitTransition = { fadeOut(tween(ANIM_DURATION)) },
        ) {
            composable(Screen.Welcome.route) {
                welcomeScreen(authViewModel, navController, it)
            }
            composable(Screen.SignIn.route) {
                signInScreen(authViewModel, navController, it)
            }
            composable(
                route = Screen.EmailAuth.ROUTE_WITH_ARGS,
                arguments = listOf(navArgument("register") {
                    type = NavType.BoolType
                    // When the argument is left out of the route, register is read as false.
                    defaultValue = false
                }),
            ) {
                emailAuthScreen(authViewModel, navController, it)
            }
            composable(Screen.SetupProfile.route) {
                setupProfileScreen(authViewModel, navController, it)
            }

            // Home drops its fade only when going to the SOS flow or coming back from it. Together
            // with the SOS route's None transitions, this makes the switch between the two
            // instant.
            composable(
                route = Screen.Home.route,
                exitTransition = {
                    if (targetState.destination.route == Screen.SOSFlow.route) {
                        ExitTransition.None
                    } else {
                        fadeOut(tween(ANIM_DURATION))
                    }
                },
                popEnterTransition = {
                    if (initialState.destination.route == Screen.SOSFlow.route) {
                        EnterTransition.None
                    } else {
                        fadeIn(tween(ANIM_DURATION))
                    }
                },
            ) { homeScreen(homeViewModel, navController, it) }
            composable(Screen.Settings.route) {
                settingsScreen(authViewModel, navController, it)
            }

            composable(
                route = Screen.SOSFlow.route,
                enterTransition = { EnterTransition.None },
                exitTransition = { ExitTransition.None },
                popEnterTransition = { EnterTransition.None },
                popExitTransition = { ExitTransition.None },
            ) { sosFlowScreen(navController, homeViewModel, it) }

            composable(Screen.CallTranscript.route) {
                callTranscriptScreen(navController, it)
            }

            composable(Screen.OperatorLogin.route) {
                operatorLoginScreen(navController, it)
            }
            composable(Screen.OperatorHub.route) {
                operatorHubScreen(navController, it)
            }
            // sosId is declared as a string argument with no default value.
            composable(
                route = Screen.OperatorChat.route,
                arguments = listOf(navArgument("sosId") { type = NavType.StringType }),
            ) { operatorChatScreen(navController, it) }
        }
    }
}
