/*
 * Theme-aware colours: each getter returns the dark variant under the dark scheme of PrirotraTheme
 * and the fixed light colour of Color.kt otherwise.
 */
package com.prirotra.sar.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

private val isDark: Boolean @Composable get() = MaterialTheme.colorScheme.background.luminance() < 0.5f

val authBg: Color @Composable get() = if (isDark) Color(0xFF12171D) else AuthBg
val authBgCard: Color @Composable get() = if (isDark) Color(0xFF1C232B) else AuthBgCard
val authBgAccent: Color @Composable get() = if (isDark) Color(0xFF2A1D19) else AuthBgAccent
val authText: Color @Composable get() = if (isDark) Color(0xFFECEFF1) else AuthText
val authTextMuted: Color @Composable get() = if (isDark) Color(0xFFA3AEB8) else AuthTextMuted
val authInputFocus: Color @Composable get() = if (isDark) Color(0xFFFF8A5C) else AuthInputFocus
val authDivider: Color @Composable get() = if (isDark) Color(0x33FFFFFF) else AuthDivider
val authInputBorder: Color @Composable get() = if (isDark) Color(0x40FFFFFF) else AuthInputBorder
val authBtnDark: Color @Composable get() = if (isDark) Color(0xFF35404C) else AuthBtnDark
val safeTeal: Color @Composable get() = if (isDark) Color(0xFF2DD4BF) else SafeTeal
