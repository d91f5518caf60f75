/*
 * Draws the welcome step of the sign-in flow: a gradient column with the drone image, title and
 * tagline, a dark primary button that leads to email auth, a bordered button that starts Google
 * sign-in, an optional error banner and a link to the sign-in screen. The screen collects two
 * flows from AuthViewModel: uiState drives the spinner and the banner, and event drives
 * navigation. Every event is cleared before its navigation callback runs. The two bordered surface
 * buttons share one layout that shows either a spinner or the caller's content. The private one
 * takes its width from the caller, while the public one is always full width.
 */
package com.prirotra.sar.ui.screens.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirotra.sar.R
import com.prirotra.sar.ui.i18n.Text
import com.prirotra.sar.ui.theme.authBg
import com.prirotra.sar.ui.theme.authBgAccent
import com.prirotra.sar.ui.theme.authBgCard
import com.prirotra.sar.ui.theme.authBtnDark
import com.prirotra.sar.ui.theme.authInputBorder
import com.prirotra.sar.ui.theme.authInputFocus
import com.prirotra.sar.ui.theme.authText
import com.prirotra.sar.ui.theme.authTextMuted

/**
 * Navigation is left to the caller. Each route is a callback, and the screen only decides which
 * one to invoke.
 */
@Composable
fun WelcomeScreen(
    viewModel: AuthViewModel,
    onNavigateToEmailAuth: () -> Unit,
    onNavigateToSignIn: () -> Unit,
    onNavigateToSetupProfile: () -> Unit,
    onNavigateToMain: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsState()
    val event by viewModel.event.collectAsState()
    // The Context is read here during composition because the click lambda below runs outside
    // composition, where LocalContext cannot be read, and signInWithGoogle needs one.
    val context = LocalContext.current

    // Keyed on event, so the effect restarts whenever a new event arrives. Clearing first keeps
    // the same event from firing again after recomposition. Any value that matches no branch does
    // nothing. Both NavigateToSetupProfile and NavigateToCompleteProfile lead to the setup-profile
    // route.
    LaunchedEffect(event) {
        when (event) {
            is AuthEvent.NavigateToMain -> { viewModel.clearEvent(); onNavigateToMain() }
            is AuthEvent.NavigateToSetupProfile -> { viewModel.clearEvent(); onNavigateToSetupProfile() }
            is AuthEvent.NavigateToCompleteProfile -> { viewModel.clearEvent(); onNavigateToSetupProfile() }
            else -> {}
        }
    }

    // Colours run top to bottom: card, then background, then accent.
    val peachGradient = Brush.verticalGradient(
        colors = listOf(authBgCard, authBg, authBgAccent)
    )

    // The background is applied before the system-bar paddings, so the gradient fills behind the
    // status and navigation bars while the content stays inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(peachGradient)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This weight and the 1f weight below share the leftover height in a 0.6 : 1 ratio. With
        // 480dp free, 180dp goes above the image and 300dp goes below the tagline, which pushes
        // the buttons toward the bottom.
        Spacer(Modifier.weight(0.6f))

        Image(
            painter = painterResource(id = R.drawable.drone),
            contentDescription = null,
            modifier = Modifier.size(200.dp)
        )

        Spacer(Modifier.height(22.dp))

        Text(
            text = "PRIROTRA",
            color = authText,
            fontSize = 42.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-1).sp
        )

        Spacer(Modifier.height(6.dp))

        Text(
            text = "Ajutor instant. Oriunde.",
            color = authTextMuted,
            fontSize = 15.sp
        )

        Spacer(Modifier.weight(1f))

        Button(
            onClick = onNavigateToEmailAuth,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = authBtnDark, contentColor = Color.White),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
        ) {
            Text("Continuă cu Email", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }

        Spacer(Modifier.height(10.dp))

        // The spinner shows only while loading with no error. Once an error is set, the button
        // returns to its normal content even if isLoading stays true.
        WelcomeSecondaryButton(
            onClick = { viewModel.signInWithGoogle(context) },
            modifier = Modifier.fillMaxWidth(),
            isLoading = uiState.isLoading && uiState.error == null
        ) {
            GoogleMarkIcon()
            Text("Continuă cu Google", color = authText)
        }

        // The spacer sits inside let, so the gap appears only with the banner. Dismissing the
        // banner clears the error, which also re-enables the spinner condition above.
        uiState.error?.let {
            Spacer(Modifier.height(12.dp))
            AuthErrorBanner(message = it, onDismiss = viewModel::clearError)
        }

        Spacer(Modifier.height(28.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Ai deja cont?", color = authTextMuted, fontSize = 14.sp)
            Spacer(Modifier.width(4.dp))
            // Only this word is clickable, not the whole row.
            Text(
                "Autentifică-te",
                color = authInputFocus,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { onNavigateToSignIn() }
            )
        }

        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Adds a fixed 50dp height to the caller's modifier, so width and other sizing come from the
 * caller while height cannot be overridden.
 */
@Composable
private fun WelcomeSecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    content: @Composable RowScope.() -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = modifier.height(50.dp),
        shape = RoundedCornerShape(14.dp),
        color = authBgCard,
        border = BorderStroke(1.dp, authInputBorder)
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The spinner replaces the content, but the Surface keeps its onClick, so taps while
            // loading still call onClick.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = authText,
                    strokeWidth = 2.dp
                )
            } else {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    content()
                }
            }
        }
    }
}

/**
 * Same layout as WelcomeSecondaryButton, but with no modifier parameter. It is always full width
 * and 54dp tall, with 16dp corners and a 22dp spinner.
 */
@Composable
fun WelcomeCardButton(
    onClick: () -> Unit,
    isLoading: Boolean = false,
    content: @Composable RowScope.() -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(54.dp),
        shape = RoundedCornerShape(16.dp),
        color = authBgCard,
        border = BorderStroke(1.dp, authInputBorder)
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = authText,
                    strokeWidth = 2.dp
                )
            } else {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    content()
                }
            }
        }
    }
}
