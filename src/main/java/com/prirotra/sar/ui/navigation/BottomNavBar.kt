/*
 * The app's bottom bar: one item per BottomNavItem, the current route's item selected.
 */
package com.prirotra.sar.ui.navigation

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import com.prirotra.sar.ui.i18n.Text

/**
 * The bottom bar. Navigation is left to the caller: a tap hands the item's screen to onSelect.
 */
@Composable
fun BottomNavBar(currentRoute: String?, onSelect: (Screen) -> Unit) {
    NavigationBar {
        BottomNavItem.entries.forEach { item ->
            val selected = currentRoute == item.screen.route
            NavigationBarItem(
                selected = selected,
                onClick = { onSelect(item.screen) },
                icon = {
                    Icon(
                        imageVector = if (selected) item.selectedIcon else item.unselectedIcon,
                        contentDescription = null,
                    )
                },
                label = { Text(item.label) },
            )
        }
    }
}
