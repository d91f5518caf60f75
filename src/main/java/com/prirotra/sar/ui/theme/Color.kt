/*
 * Fixed colours of the app: the SOS red, the "safe / connected" teal and the light (peach) auth
 * palette. The lower-case auth colours in AuthColors.kt give these in both themes.
 */
package com.prirotra.sar.ui.theme

import androidx.compose.ui.graphics.Color

val SOSRed = Color(0xFFF44F5E)
val SafeTeal = Color(0xFF0D9488)

val AuthBg = Color(0xFFFFEFE4)
val AuthBgCard = Color(0xFFFFF8F3)
val AuthBgAccent = Color(0xFFFFD9C2)
val AuthText = Color(0xFF2B1A12)
val AuthTextMuted = Color(0xFF6E574C)
val AuthInputFocus = Color(0xFFC2471B)
val AuthDivider = Color(0x332B1A12)
val AuthInputBorder = Color(0x402B1A12)
val AuthBtnDark = Color(0xFF2B1A12)
