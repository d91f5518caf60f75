/*
 * Renders the sign-in screen from the view model's uiState and event flows, and turns each user
 * action into a view model call, a navigation callback, or both. Google sign-in goes straight to
 * signInWithGoogle with the current context. The identifier form does no sign-in itself. It stores
 * the trimmed identifier in pendingEmail, plus a forgot-mode flag for the password link, and
 * then calls onNavigateToEmailLogin, so the next screen works from those pending values. Errors
 * held in uiState appear in a dismissible banner, and a NavigateToMain event is cleared before it
 * is forwarded to onNavigateToMain, a setup or complete-profile event to onNavigateToSetupProfile.
 */
package com.prirotra.sar.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirotra.sar.ui.i18n.Text
import com.prirotra.sar.ui.theme.AuthBg
import com.prirotra.sar.ui.theme.AuthBgAccent
import com.prirotra.sar.ui.theme.AuthBgCard
import com.prirotra.sar.ui.theme.AuthDivider
import com.prirotra.sar.ui.theme.AuthInputFocus
import com.prirotra.sar.ui.theme.AuthText
import com.prirotra.sar.ui.theme.AuthTextMuted

/**
 * Pre-auth "Sign In" screen: a Google sign-in button, the headline copy
 * ("Welcome back") and an identifier-first compact form that hands the
 * entered identifier over to the email login screen.
 */
@Composable
fun SignInScreen(
    viewModel: AuthViewModel,
    onBack: () -> Unit,
    onNavigateToWelcome: () -> Unit,
    onNavigateToEmailLogin: () -> Unit,
    onNavigateToSetupProfile: () -> Unit,
    onNavigateToMain: () -> Unit,
) {
    // Every new uiState value recomposes the screen, which refreshes the Google button spinner,
    // the enabled state of the continue button and the error banner.
    val uiState by viewModel.uiState.collectAsState()
    // Navigation arrives through this separate event flow, apart from uiState, so it can be
    // consumed once with clearEvent.
    val event by viewModel.event.collectAsState()
    val context = LocalContext.current

    // Keyed on event, so the effect reruns only when the event value changes. clearEvent runs
    // before the navigation callback because an event left in place would make a later
    // composition of this screen navigate again. A new Google account goes to profile setup.
    LaunchedEffect(event) {
        when (event) {
            is AuthEvent.NavigateToMain -> { viewModel.clearEvent(); onNavigateToMain() }
            is AuthEvent.NavigateToSetupProfile,
            is AuthEvent.NavigateToCompleteProfile -> { viewModel.clearEvent(); onNavigateToSetupProfile() }
            else -> {}
        }
    }

    // Plain remember state, so the typed text does not survive a configuration change. The view
    // model only sees it when one of the two actions below hands it over.
    var identifier by remember { mutableStateOf("") }

    // Vertical gradient drawn top to bottom through AuthBgCard, AuthBg and AuthBgAccent.
    val peachGradient = Brush.verticalGradient(
        listOf(AuthBgCard, AuthBg, AuthBgAccent),
    )

    // The background comes before the inset paddings, so the gradient also fills behind the system
    // bars. imePadding comes before verticalScroll, so the scroll area shrinks above the keyboard
    // and the form can be scrolled into view.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(peachGradient)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState()),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Înapoi",
                    tint = AuthText,
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Bun venit înapoi.",
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                color = AuthText,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(modifier = Modifier.height(28.dp))

            // The spinner shows only while loading with no error set. For example, isLoading true
            // with an error present shows a plain button and the banner below.
            WelcomeCardButton(
                onClick = { viewModel.signInWithGoogle(context) },
                isLoading = uiState.isLoading && uiState.error == null,
            ) {
                GoogleMarkIcon()
                Text(text = "Continuă cu Google", color = AuthText)
            }

            Spacer(modifier = Modifier.height(20.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HorizontalDivider(modifier = Modifier.weight(1f), color = AuthDivider)
                Text(
                    text = "  sau  ",
                    color = AuthTextMuted,
                    fontSize = 13.sp,
                )
                HorizontalDivider(modifier = Modifier.weight(1f), color = AuthDivider)
            }
            Spacer(modifier = Modifier.height(20.dp))

            AuthTextField(
                value = identifier,
                onValueChange = { identifier = it },
                label = "Email sau utilizator",
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done,
                ),
            )

            Spacer(modifier = Modifier.height(16.dp))
            AuthPrimaryButton(
                text = "Înainte",
                onClick = {
                    viewModel.pendingEmail = identifier.trim()
                    onNavigateToEmailLogin()
                },
                enabled = identifier.isNotBlank() && !uiState.isLoading,
            )

            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Am uitat parola?",
                color = AuthTextMuted,
                fontSize = 13.sp,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier.clickable {
                    // Unlike the continue button, this link has no blank or loading check, so an
                    // empty trimmed identifier can be stored here. The forgot flag is set before
                    // navigating so it is already in place when the next screen opens.
                    viewModel.pendingEmail = identifier.trim()
                    viewModel.pendingForgotMode = true
                    onNavigateToEmailLogin()
                },
            )

            // The spacer and banner exist only while an error is set. Dismissing calls clearError,
            // which removes the banner and lets the Google spinner show again if loading is still
            // true.
            uiState.error?.let {
                Spacer(modifier = Modifier.height(12.dp))
                AuthErrorBanner(message = it, onDismiss = viewModel::clearError)
            }

            Spacer(modifier = Modifier.height(40.dp))
            HorizontalDivider(color = AuthDivider)
            Spacer(modifier = Modifier.height(20.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "Nu ai cont?", color = AuthTextMuted, fontSize = 14.sp)
                Spacer(modifier = Modifier.width(4.dp))
                // The sign-up link only calls onNavigateToWelcome and leaves identifier and the
                // view model untouched.
                Text(
                    text = "Înregistrează-te",
                    color = AuthInputFocus,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { onNavigateToWelcome() },
                )
            }
            Spacer(modifier = Modifier.height(28.dp))
        }
    }
}
