/*
 * Maps each password-strength level to fixed display values, so callers read the label, color and
 * gauge fraction from the level instead of computing them. The fraction rises in quarter steps
 * from 0 to 1.
 */
package com.prirotra.sar.ui.screens.auth

import androidx.compose.ui.graphics.Color

/**
 * Password-strength levels, each with a label, a gauge color and the
 * fraction of the gauge it fills.
 */
enum class PasswordStrength(val label: String, val color: Color, val fraction: Float) {
    /**
     * EMPTY draws nothing, since it has a blank label, a transparent color and zero fill.
     */
    EMPTY (label = "",        color = Color.Transparent,    fraction = 0f),
    WEAK  (label = "Slabă",   color = Color(0xFFE53935),     fraction = 0.25f),
    FAIR  (label = "Medie",   color = Color(0xFFFFA726),     fraction = 0.5f),
    GOOD  (label = "Bună",    color = Color(0xFF66BB6A),     fraction = 0.75f),
    STRONG(label = "Puternică", color = Color(0xFF2E7D32), fraction = 1f);
}
