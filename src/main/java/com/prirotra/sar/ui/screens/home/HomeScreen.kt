/*
 * Renders the home screen from the view model's ban status, which decides what fills the centre. A
 * spinner shows while the status is unknown, a ban notice with the reason shows when the user is
 * banned, and otherwise the pulsating SOS button shows and calls onSOSTrigger. HomeScreen collects
 * isBanned and banReason as Compose state, so each new value from the view model recomposes the
 * screen and can swap the centre content. BanNotice only reads the reason it is given and
 * surrounds it with fixed heading and contact text.
 */
package com.prirotra.sar.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirotra.sar.ui.components.PulsatingSOSButton
import com.prirotra.sar.ui.i18n.Text
import com.prirotra.sar.ui.theme.SOSRed
import com.prirotra.sar.ui.theme.SafeTeal

@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    onSOSTrigger: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onOperatorMode: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onAmi: () -> Unit = {},
) {
    // collectAsState keeps this subscribed while HomeScreen is in composition, and isBanned is
    // nullable, so the when below has three outcomes rather than two.
    val isBanned by viewModel.isBanned.collectAsState()
    val banReason by viewModel.banReason.collectAsState()

    // The outer Box stacks the wordmark at the top start over a full-size centred Box, so the
    // label stays in place whichever centre content is showing.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            "PRIROTRA",
            style = MaterialTheme.typography.labelLarge.copy(
                fontSize = 13.sp,
                fontWeight = FontWeight.Light,
                letterSpacing = 8.sp,
            ),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f),
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 24.dp, top = 28.dp),
        )
        // Operator mode opens the operator login.
        TextButton(
            onClick = onOperatorMode,
            modifier = Modifier.align(Alignment.TopEnd).padding(end = 12.dp, top = 16.dp),
        ) { Text("Operator", color = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f)) }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // null means the ban status has not been loaded yet
            when (isBanned) {
                null -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        color = SafeTeal,
                        strokeWidth = 2.dp,
                    )
                }
                // banReason is collected separately from isBanned, so it can still be null when
                // the ban flag first turns true; BanNotice handles that with a fallback.
                true -> {
                    BanNotice( banReason = banReason)
                }
                else -> {
                    // This branch covers only false, so the SOS button appears only after the
                    // status has loaded and says the user is not banned.
                    PulsatingSOSButton( onClick = onSOSTrigger)
                }
            }
        }
    }
}

@Composable
private fun BanNotice(banReason: String? = null) {
    // Modifier order matters here: the first padding insets the tinted rounded card 32dp from the
    // screen edges, and the padding after background spaces the text inside the fill.
    Column(
        modifier = Modifier
            .padding(horizontal = 32.dp)
            .background(Color(0x14F44F5E), shape = RoundedCornerShape(20.dp))
            .padding(horizontal = 24.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "🚫",
            fontSize = 48.sp,
            modifier = Modifier.padding(bottom = 12.dp),
        )
        Text(
            text = "Ați fost suspendat permanent din motivul:",
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            color = SOSRed,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp,
        )

        Spacer(Modifier.size(8.dp))

        // A null, empty or whitespace-only reason becomes a dash, so "  " shows as "—" and the
        // line under the heading never renders blank.
        val reason = banReason?.takeIf { it.isNotBlank() } ?: "—"
        Text(
            text = reason,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.9f),
            textAlign = TextAlign.Center,
            lineHeight = 22.sp
        )

        // This wider gap separates the reason from the contact footer, while the 8dp and 6dp
        // spacers keep each heading close to its own value.
        Spacer(Modifier.size(20.dp))

        // Footer: contact hint
        Text(
            text = "Dacă credeți că nu este corect motivul ne puteți contacta prin emailul:",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
        Spacer(Modifier.size(6.dp))
        Text(
            text = "contact@mail.example",
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
            color = SafeTeal,
            textAlign = TextAlign.Center
        )
    }
}
