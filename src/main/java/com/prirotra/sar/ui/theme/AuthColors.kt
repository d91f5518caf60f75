/*
 * The lower-case auth colours: the light (peach) palette of Color.kt in both themes, as the sign-in
 * and profile-setup screens paint it, so the auth screens and the pieces they share read alike.
 * safeTeal is theme-aware: its dark variant under the dark scheme of PrirotraTheme.
 */
package com.prirotra.sar.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

private val isDark: Boolean
    @Composable get() = MaterialTheme.colorScheme.background.luminance() < 0.5f

val authBg: Color get() = AuthBg
val authBgCard: Color get() = AuthBgCard
val authBgAccent: Color get() = AuthBgAccent
val authText: Color get() = AuthText
val authTextMuted: Color get() = AuthTextMuted
val authInputFocus: Color get() = AuthInputFocus
val authDivider: Color get() = AuthDivider
val authInputBorder: Color get() = AuthInputBorder
val authBtnDark: Color get() = AuthBtnDark

/** SafeTeal under a light scheme, the brighter 0xFF2DD4BF under a dark one. */
val safeTeal: Color @Composable get() = if (isDark) Color(0xFF2DD4BF) else SafeTeal
