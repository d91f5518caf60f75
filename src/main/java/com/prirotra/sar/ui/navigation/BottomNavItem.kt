/*
 * Pairs each bottom-bar tab with its Screen destination, a fixed text label, and two Material
 * icons, one filled for the selected tab and one outlined otherwise.
 */
package com.prirotra.sar.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Home as OutlinedHome
import androidx.compose.material.icons.outlined.Settings as OutlinedSettings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * entries() returns the tabs in declaration order, HOME then SETTINGS.
 */
enum class BottomNavItem(
    val screen: Screen,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
) {
    HOME(
        screen = Screen.Home,
        label = "Home",
        selectedIcon = Icons.Filled.Home,
        unselectedIcon = Icons.Outlined.OutlinedHome
    ),
    SETTINGS(
        screen = Screen.Settings,
        label = "Settings",
        selectedIcon = Icons.Filled.Settings,
        unselectedIcon = Icons.Outlined.OutlinedSettings
    )
}
