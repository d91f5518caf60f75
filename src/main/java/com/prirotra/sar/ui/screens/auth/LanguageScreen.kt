/*
 * Renders a full-screen bilingual language picker on a vertical gradient, with a centered heading,
 * a prompt, two tappable language cards and a settings hint. LanguageScreen lays out the page and
 * hands each card to the private LanguageButton, along with a lambda that calls onPick with a
 * fixed code. The screen keeps no state of its own, so the caller decides what happens after a
 * pick.
 */
package com.prirotra.sar.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirotra.sar.ui.theme.authBg
import com.prirotra.sar.ui.theme.authBgAccent
import com.prirotra.sar.ui.theme.authBgCard
import com.prirotra.sar.ui.theme.authInputFocus
import com.prirotra.sar.ui.theme.authText
import com.prirotra.sar.ui.theme.authTextMuted

/**
 * Lets the user pick Romanian or English; reports "ro" or "en" through
 * [onPick].
 */
@Composable
fun LanguageScreen(onPick: (String) -> Unit) {
    // The background is applied before the status and navigation bar padding, so the gradient
    // fills the area behind the system bars while the content stays clear of them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(authBgCard, authBg, authBgAccent)
                )
            )
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "PRIROTRA",
            color = authText,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 4.sp,
        )
        Spacer(Modifier.height(14.dp))
        // The prompt is shown in both languages on two lines because no language has been chosen
        // yet, and the 26sp line height keeps the two lines apart.
        Text(
            text = "Alege limba\nChoose your language",
            color = authTextMuted,
            fontSize = 18.sp,
            textAlign = TextAlign.Center,
            lineHeight = 26.sp,
        )

        Spacer(Modifier.height(36.dp))

        // Each card reports a fixed lowercase code: the Romanian card calls onPick("ro") and the
        // English one calls onPick("en"). Every tap calls onPick again, so the caller has to cope
        // with repeated taps.
        LanguageButton(
            title = "Română",
            subtitle = "Continuă în română",
            onClick = { onPick("ro") },
        )
        Spacer(Modifier.height(14.dp))
        LanguageButton(
            title = "English",
            subtitle = "Continue in English",
            onClick = { onPick("en") },
        )

        Spacer(Modifier.height(22.dp))
        // The hint sets the muted color's alpha to 0.7, so it reads fainter than the prompt above
        // it.
        Text(
            text = "Poți schimba limba oricând din Setări.\nYou can change the language any time in Settings.",
            color = authTextMuted.copy(alpha = 0.7f),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Builds a full-width card. Clip comes before background and clickable, so both the tint and the
 * touch ripple follow the 18dp rounded corners. Padding comes last, so the padded area is tappable
 * too.
 */
@Composable
private fun LanguageButton(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(authInputFocus.copy(alpha = 0.16f))
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = authText,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = subtitle,
            color = authTextMuted,
            fontSize = 13.sp,
        )
    }
}
