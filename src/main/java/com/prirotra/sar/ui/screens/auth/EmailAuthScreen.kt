/*
 * Renders the email sign-in flow as one composable that switches between four steps: login,
 * registration, email-code verification and password reset. The current step is held in a local
 * `step` state, and AnimatedContent cross-fades between the steps. The form fields live in
 * remembered state declared outside the animated content, so an email typed on one step carries
 * over to the next. Each submit calls the AuthViewModel, and the `event` flow it exposes then
 * drives navigation and step changes through the LaunchedEffect handler. `uiState` supplies the
 * loading flag and error text that every step shows, and the ViewModel's `pendingForgotMode` and
 * `pendingEmail` are read on first composition to pick the starting step and prefill the email.
 */
package com.prirotra.sar.ui.screens.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirotra.sar.ui.i18n.Text
import com.prirotra.sar.ui.theme.authBg
import com.prirotra.sar.ui.theme.authBgAccent
import com.prirotra.sar.ui.theme.authBgCard
import com.prirotra.sar.ui.theme.authDivider
import com.prirotra.sar.ui.theme.authInputFocus
import com.prirotra.sar.ui.theme.authText
import com.prirotra.sar.ui.theme.authTextMuted

/**
 * Only the login and register steps call `onBack`; the verify and forgot steps handle the back
 * button by changing `step` inside this screen. `startInRegisterMode` only seeds a remembered
 * state, so changing it after the first composition has no effect.
 */
@Composable
fun EmailAuthScreen(
    viewModel: AuthViewModel,
    startInRegisterMode: Boolean = false,
    onBack: () -> Unit,
    onNavigateToSetupProfile: () -> Unit,
    onNavigateToMain: () -> Unit,
) {
    // Both flows are collected as Compose state, so each new error, loading flag or event
    // recomposes the screen.
    val uiState by viewModel.uiState.collectAsState()
    val authEvent by viewModel.event.collectAsState()
    val keyboardController = LocalSoftwareKeyboardController.current

    // The starting step is chosen once, and `pendingForgotMode` takes priority over
    // `startInRegisterMode`. For example, if both are true the screen opens on FORGOT, and if only
    // `startInRegisterMode` is true it opens on REGISTER.
    var step by remember {
        mutableStateOf(
            when {
                viewModel.pendingForgotMode -> EmailStep.FORGOT
                startInRegisterMode -> EmailStep.REGISTER
                else -> EmailStep.LOGIN
            }
        )
    }
    // Consume the pending forgot-mode flag
    LaunchedEffect(Unit) { viewModel.pendingForgotMode = false }

    // The email is seeded from `pendingEmail` only at first composition. Because these states sit
    // outside AnimatedContent, every step reads and writes the same `email`, `password` and `otp`
    // values.
    var email           by remember { mutableStateOf(viewModel.pendingEmail) }
    // The login and register "switch" buttons clear both password fields. Moving to FORGOT or
    // VERIFY_EMAIL keeps them, and going back from verify returns to a register form that still
    // holds both passwords.
    var password        by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var passwordVisible        by remember { mutableStateOf(false) }
    var confirmPasswordVisible by remember { mutableStateOf(false) }
    // Chooses which FORGOT layout to show: the reset form when false, the "sent" confirmation when
    // true. Only the PasswordResetSent event sets it, and every path into or out of the forgot
    // step resets it to false.
    var forgotEmailSent        by remember { mutableStateOf(false) }
    // The code typed on the verify step is cleared when that step is entered from the event, when
    // going back to register, and before a resend.
    var otp                    by remember { mutableStateOf("") }

    // The email requester is attached to the email field on the login, register and forgot steps,
    // and the password requester on login and register. Only one step's content stays after a
    // transition, so each requester ends up bound to the visible field.
    val emailFocusRequester         = remember { FocusRequester() }
    val passwordFocusRequester      = remember { FocusRequester() }

    // Handle events from ViewModel
    LaunchedEffect(authEvent) {
        // The effect is keyed on `authEvent`, so it runs again for each new event value. Each
        // handled branch calls `clearEvent()` before acting, so the same event is not handled a
        // second time. Both profile events lead to the same setup-profile callback. Any other
        // event falls to the empty branch and is left uncleared.
        when (authEvent) {
            is AuthEvent.NavigateToMain -> { viewModel.clearEvent(); onNavigateToMain() }
            is AuthEvent.NavigateToSetupProfile,
            is AuthEvent.NavigateToCompleteProfile -> { viewModel.clearEvent(); onNavigateToSetupProfile() }
            is AuthEvent.PasswordResetSent -> { viewModel.clearEvent(); forgotEmailSent = true }
            is AuthEvent.EmailOtpSent -> { viewModel.clearEvent(); step = EmailStep.VERIFY_EMAIL; otp = "" }
            else -> {}
        }
    }

    // Runs on every step change and moves focus to the email field on the three steps that have
    // one; VERIFY_EMAIL has no email field, so it is skipped. `requestFocus` throws if the
    // requester is not yet attached to a composed field, which can happen while AnimatedContent is
    // swapping content. Any exception is ignored, so a missed focus request never crashes the
    // screen.
    LaunchedEffect(step) {
        if (step == EmailStep.LOGIN || step == EmailStep.REGISTER || step == EmailStep.FORGOT) {
            try { emailFocusRequester.requestFocus() } catch (_: Exception) {}
        }
    }

    // Background gradient
    val peachGradient = Brush.verticalGradient(
        listOf(authBgCard, authBg, authBgAccent)
    )

    // The background is applied before the inset paddings, so the gradient fills the whole screen
    // behind the system bars. `imePadding` shrinks the layout when the keyboard opens, which lets
    // the scrollable column keep the focused field visible.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(peachGradient)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        // ── Top bar: back button ──────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button behaves differently on each step. On VERIFY_EMAIL it returns to
            // REGISTER with email and passwords kept but the code cleared. On FORGOT it returns to
            // LOGIN and resets `forgotEmailSent`, so a later visit shows the form again. Both of
            // these paths also clear the ViewModel error, so a stale message does not follow the
            // user.
            IconButton(onClick = {
                when (step) {
                    EmailStep.LOGIN, EmailStep.REGISTER -> onBack()
                    EmailStep.VERIFY_EMAIL -> { step = EmailStep.REGISTER; otp = ""; viewModel.clearError() }
                    EmailStep.FORGOT -> { step = EmailStep.LOGIN; forgotEmailSent = false; viewModel.clearError() }
                }
            }) {
                Icon(Icons.Filled.ArrowBack, "Înapoi", tint = authInputFocus)
            }
        }

        // ── Scrollable content ────────────────────────────────────────────
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(16.dp))

            // Each branch switches on the lambda's `currentStep`, not on `step`, so the outgoing
            // content keeps drawing its own layout while it fades out.
            AnimatedContent(
                targetState = step,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "email_step"
            ) { currentStep ->
                when (currentStep) {
                    EmailStep.LOGIN -> {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(Icons.Filled.Email, null, modifier = Modifier.size(48.dp), tint = authInputFocus)
                            Spacer(modifier = Modifier.height(4.dp))
                            Text("Bun venit înapoi", color = authText, fontSize = 24.sp,
                                fontWeight = FontWeight.Bold)
                            Text("Autentifică-te cu adresa de email", color = authTextMuted, fontSize = 13.sp)

                            Spacer(modifier = Modifier.height(4.dp))
                            // The clear-error lambda is remembered per ViewModel, so
                            // AuthErrorBanner gets the same lambda instance on every
                            // recomposition. The same pattern repeats on every step.
                            AuthErrorBanner(uiState.error, remember(viewModel) { { viewModel.clearError() } })

                            AuthTextField(
                                value = email, onValueChange = { email = it },
                                label = "Email",
                                modifier = Modifier.focusRequester(emailFocusRequester),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                                keyboardActions = KeyboardActions(onNext = { passwordFocusRequester.requestFocus() })
                            )
                            // Receives the raw, untrimmed email text as the user types.
                            EmailValidationHint(email)
                            // The keyboard Done action submits only under the same rule that
                            // enables the primary button: the email contains "@" and the password
                            // is not blank. The email is trimmed, but the password is passed
                            // exactly as typed, spaces included.
                            AuthTextField(
                                value = password, onValueChange = { password = it },
                                label = "Parolă",
                                modifier = Modifier.focusRequester(passwordFocusRequester),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(onDone = {
                                    keyboardController?.hide()
                                    if (email.contains("@") && password.isNotBlank())
                                        viewModel.signInWithEmailPassword(email.trim(), password)
                                }),
                                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                                trailingIcon = { PasswordVisibilityToggle(passwordVisible) { passwordVisible = it } }
                            )

                            // Forgot password link
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                                // Clears the error and resets `forgotEmailSent` before switching,
                                // so the reset form opens fresh. The email is kept and prefills
                                // the reset field.
                                Text("Ai uitat parola?",
                                    color = authInputFocus, fontSize = 13.sp,
                                    modifier = Modifier
                                        .clickable { viewModel.clearError(); forgotEmailSent = false; step = EmailStep.FORGOT }
                                        .padding(horizontal = 2.dp, vertical = 4.dp))
                            }

                            // On this step the button only needs an "@" in the email and a
                            // non-blank password. For example, "a@b" with "x" enables it, because
                            // login does not check for a dot as registration does.
                            AuthPrimaryButton(
                                text = "Intră în cont",
                                onClick = { viewModel.signInWithEmailPassword(email.trim(), password) },
                                isLoading = uiState.isLoading,
                                enabled = email.contains("@") && password.isNotBlank()
                            )

                            HorizontalDivider(Modifier.padding(vertical = 4.dp), color = authDivider)

                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                                Text("Nu ai cont?", color = authTextMuted, fontSize = 13.sp)
                                // Moving to registration clears both password fields but keeps the
                                // email.
                                TextButton(onClick = {
                                    viewModel.clearError(); password = ""; confirmPassword = ""
                                    step = EmailStep.REGISTER
                                }) { Text("Înregistrează-te", color = authInputFocus, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                            }
                        }
                    }

                    EmailStep.REGISTER -> {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(Icons.Filled.Email, null, modifier = Modifier.size(48.dp), tint = authInputFocus)
                            Spacer(modifier = Modifier.height(4.dp))
                            Text("Cont nou", color = authText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                            Text("Creează-ți contul ZELMARO", color = authTextMuted, fontSize = 13.sp)

                            Spacer(modifier = Modifier.height(4.dp))
                            AuthErrorBanner(uiState.error, remember(viewModel) { { viewModel.clearError() } })

                            // This field shares `emailFocusRequester` with the login and forgot
                            // steps; the focus effect targets whichever of them is currently
                            // shown.
                            AuthTextField(
                                value = email, onValueChange = { email = it },
                                label = "Email",
                                modifier = Modifier.focusRequester(emailFocusRequester),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                                keyboardActions = KeyboardActions(onNext = { passwordFocusRequester.requestFocus() })
                            )
                            EmailValidationHint(email)
                            // The Next action has no handler here, so Compose's default action
                            // moves focus forward to the confirm field.
                            AuthTextField(
                                value = password, onValueChange = { password = it },
                                label = "Parolă",
                                modifier = Modifier.focusRequester(passwordFocusRequester),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
                                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                                trailingIcon = { PasswordVisibilityToggle(passwordVisible) { passwordVisible = it } }
                            )
                            // Only displays the strength of the current password; it plays no part
                            // in enabling "Continuă".
                            PasswordStrengthBar(password)
                            // This field has no focus requester, and its Done action only hides
                            // the keyboard. Registration can only be submitted with the button.
                            AuthTextField(
                                value = confirmPassword, onValueChange = { confirmPassword = it },
                                label = "Confirmă parola",
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(onDone = { keyboardController?.hide() }),
                                visualTransformation = if (confirmPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                                trailingIcon = { ConfirmPasswordVisibilityToggle(confirmPasswordVisible) { confirmPasswordVisible = it } }
                            )
                            // The mismatch text appears only after the user starts typing the
                            // confirmation. An empty confirmation shows no message, but it still
                            // keeps the button disabled while the password is non-empty.
                            if (confirmPassword.isNotEmpty() && password != confirmPassword) {
                                Text("Parolele nu coincid", color = Color(0xFFBF3517), fontSize = 11.sp,
                                    modifier = Modifier.fillMaxWidth())
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                            AuthPrimaryButton(
                                text = "Continuă",
                                onClick = { viewModel.sendEmailVerificationCode(email.trim(), password) },
                                isLoading = uiState.isLoading,
                                enabled = email.contains("@") && email.substringAfter("@").contains(".") &&
                                        password.length >= 6 && password == confirmPassword
                            )
                            HorizontalDivider(Modifier.padding(vertical = 4.dp), color = authDivider)
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                                Text("Ai deja cont?", color = authTextMuted, fontSize = 13.sp)
                                // Returning to login clears both password fields and keeps the
                                // email.
                                TextButton(onClick = {
                                    viewModel.clearError(); password = ""; confirmPassword = ""
                                    step = EmailStep.LOGIN
                                }) { Text("Intră", color = authInputFocus, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                            }
                        }
                    }

                    EmailStep.VERIFY_EMAIL -> {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(Icons.Filled.MarkEmailRead, null, modifier = Modifier.size(52.dp), tint = authInputFocus)
                            Spacer(modifier = Modifier.height(8.dp))
                            Text("Verifică email-ul", color = authText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                            // Shows the email as typed, without trimming, while the request was
                            // sent with the trimmed value.
                            Text(
                                "Am trimis un cod de 6 cifre la\n$email",
                                color = authTextMuted, fontSize = 13.sp,
                                textAlign = TextAlign.Center, lineHeight = 20.sp
                            )

                            Spacer(modifier = Modifier.height(4.dp))
                            AuthErrorBanner(uiState.error, remember(viewModel) { { viewModel.clearError() } })

                            // The typed code lives in the screen's `otp` state, so it is not part
                            // of the ViewModel's state.
                            OtpInputRow(otp = otp, onOtpChange = { otp = it })

                            // The button is enabled only when exactly 6 characters are entered.
                            // Only the code is passed to `verifyEmailOtp`; the email and password
                            // entered at registration are not sent with it.
                            AuthPrimaryButton(
                                text = "Verifică",
                                onClick = { viewModel.verifyEmailOtp(otp) },
                                isLoading = uiState.isLoading,
                                enabled = otp.length == 6
                            )
                            // Clears the local code and any error before asking for a new code.
                            // The screen stays on this step, and a fresh EmailOtpSent event would
                            // clear `otp` again.
                            TextButton(onClick = { otp = ""; viewModel.clearError(); viewModel.resendEmailOtp() }) {
                                Text("Retrimite codul", color = authInputFocus, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }

                    EmailStep.FORGOT -> {
                        // Which of the two FORGOT layouts is drawn depends only on
                        // `forgotEmailSent`, which the PasswordResetSent event sets.
                        if (forgotEmailSent) {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(14.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(56.dp), tint = Color(0xFF2E7D32))
                                Spacer(modifier = Modifier.height(8.dp))
                                Text("Email trimis!", color = authText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                                Text(
                                    "Verifică-ți căsuța poștală la $email și urmează instrucțiunile pentru a-ți reseta parola.",
                                    color = authTextMuted, fontSize = 13.sp,
                                    textAlign = TextAlign.Center, lineHeight = 20.sp
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                // Applies the same reset as the top back button on this step: back
                                // to LOGIN, flag cleared, error cleared.
                                AuthPrimaryButton(
                                    text = "Înapoi la autentificare",
                                    onClick = { step = EmailStep.LOGIN; forgotEmailSent = false; viewModel.clearError() }
                                )
                            }
                        } else {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(14.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(Icons.Filled.LockReset, null, modifier = Modifier.size(52.dp), tint = authInputFocus)
                                Spacer(modifier = Modifier.height(8.dp))
                                Text("Resetare parolă", color = authText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(
                                    "Introdu email-ul contului tău și îți vom trimite un link pentru a-ți reseta parola.",
                                    color = authTextMuted, fontSize = 14.sp,
                                    textAlign = TextAlign.Center, lineHeight = 20.sp
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                AuthErrorBanner(uiState.error, remember(viewModel) { { viewModel.clearError() } })
                                // On this step the Done action sends the reset. It is gated by "@"
                                // and "." appearing anywhere in the email, the same check the
                                // button below uses.
                                AuthTextField(
                                    value = email, onValueChange = { email = it },
                                    label = "Email",
                                    modifier = Modifier.focusRequester(emailFocusRequester),
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                                    keyboardActions = KeyboardActions(onDone = {
                                        keyboardController?.hide()
                                        if (email.contains("@") && email.contains(".")) viewModel.sendPasswordReset(email.trim())
                                    })
                                )
                                // This check is looser than registration's. "a.b@c" passes here
                                // because the dot does not have to come after "@".
                                AuthPrimaryButton(
                                    text = "Trimite link de resetare",
                                    onClick = { viewModel.sendPasswordReset(email.trim()) },
                                    isLoading = uiState.isLoading,
                                    enabled = email.contains("@") && email.contains(".")
                                )
                            }
                        }
                    }
                }
            }

            // The bottom spacer keeps the last button clear of the screen edge when the content is
            // scrolled to its end.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
