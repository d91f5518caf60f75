/*
 * The app theme: Material 3 with a dark scheme (the default look) and a light one.
 */
package com.prirotra.sar.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkColors = darkColorScheme(
    primary = Color(0xFF2DD4BF),
    onPrimary = Color(0xFF04231A),
    secondary = Color(0xFFFF8A5C),
    error = SOSRed,
    background = Color(0xFF0F1419),
    onBackground = Color(0xFFE9EDEF),
    surface = Color(0xFF0F1419),
    onSurface = Color(0xFFE9EDEF),
    surfaceVariant = Color(0xFF1A2027),
    onSurfaceVariant = Color(0xFFA3AEB8),
)

private val LightColors = lightColorScheme(
    primary = SafeTeal,
    onPrimary = Color.White,
    secondary = AuthInputFocus,
    error = Color(0xFFC62834),
    background = Color(0xFFFAF7F5),
    onBackground = Color(0xFF1B1F23),
    surface = Color(0xFFFAF7F5),
    onSurface = Color(0xFF1B1F23),
    surfaceVariant = Color(0xFFEFE8E3),
    onSurfaceVariant = Color(0xFF5A5450),
)

/**
 * Wraps content in the app's Material theme: the dark scheme when darkTheme is true, else the
 * light one.
 */
@Composable
fun PrirotraTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
