/*
 * Pieces shared by the auth screens: the email screen's steps, the error banner, the text field,
 * the email hint, the password eye toggles, the password strength bar, the six-digit code row, the
 * primary button and the Google mark. Colours are the auth colours of AuthColors.kt.
 */
package com.prirotra.sar.ui.screens.auth

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirotra.sar.ui.i18n.Text
import com.prirotra.sar.ui.theme.authBtnDark
import com.prirotra.sar.ui.theme.authDivider
import com.prirotra.sar.ui.theme.authInputBorder
import com.prirotra.sar.ui.theme.authInputFocus
import com.prirotra.sar.ui.theme.authText
import com.prirotra.sar.ui.theme.authTextMuted

/** The steps of the email screen. */
enum class EmailStep { LOGIN, REGISTER, VERIFY_EMAIL, FORGOT }

/** Error text in a red card; a tap anywhere on it calls [onDismiss]. Nothing when null. */
@Composable
fun AuthErrorBanner(message: String?, onDismiss: () -> Unit) {
    // Returning before anything is laid out means a null message takes no space, so callers can
    // place the banner without checking for an error first.
    if (message == null) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x14F44F5E))
            .clickable { onDismiss() }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The weight lets the message take all width left over and wrap over several lines, while
        // the ✕ stays at the right edge; the tap is handled by the whole row, not by the ✕ alone.
        Text(message, color = Color(0xFFBF3517), fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.weight(1f))
        Text("✕", color = Color(0xFFBF3517), fontSize = 15.sp, modifier = Modifier.padding(start = 10.dp))
    }
}

/**
 * A single-line outlined field in the auth colours. fillMaxWidth is appended after the caller's
 * modifier, and the label is passed through the i18n Text.
 */
@Composable
fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        visualTransformation = visualTransformation,
        trailingIcon = trailingIcon,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = authText,
            unfocusedTextColor = authText,
            focusedBorderColor = authInputFocus,
            unfocusedBorderColor = authInputBorder,
            focusedLabelColor = authInputFocus,
            unfocusedLabelColor = authTextMuted,
            cursorColor = authInputFocus,
        ),
    )
}

/** Shown under an email field while the typed text is not an email address. */
@Composable
fun EmailValidationHint(email: String) {
    if (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
        Text("Adresă de email invalidă", color = Color(0xFFBF3517), fontSize = 11.sp, modifier = Modifier.fillMaxWidth())
    }
}

/** Eye button; [onToggle] gets the new visibility. */
@Composable
fun PasswordVisibilityToggle(visible: Boolean, onToggle: (Boolean) -> Unit) {
    // The button works out the new value itself, so the caller just stores what it gets. While the
    // password is visible it shows VisibilityOff, the icon for the action a tap will take.
    IconButton(onClick = { onToggle(!visible) }) {
        Icon(if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, contentDescription = null, tint = authTextMuted)
    }
}

/**
 * Delegates unchanged; the confirm field's visibility is a separate Boolean held by the caller.
 */
@Composable
fun ConfirmPasswordVisibilityToggle(visible: Boolean, onToggle: (Boolean) -> Unit) =
    PasswordVisibilityToggle(visible, onToggle)

/** One point each for 8+ characters, a digit, mixed case and a symbol; under 6 characters is weak. */
private fun passwordStrength(password: String): PasswordStrength {
    // Counts how many of the four checks hold, 0..4. "abc12" gets only the digit point, so it
    // scores 1; "Passw0rd" gets length, digit and mixed case, so it scores 3.
    val score = listOf(
        password.length >= 8,
        password.any { it.isDigit() },
        password.any { it.isUpperCase() } && password.any { it.isLowerCase() },
        password.any { !it.isLetterOrDigit() },
    ).count { it }
    // The order of branches matters: empty comes first, then the length rule overrides the score.
    // "aB1!" scores 3 (digit, mixed case, symbol) but is only 4 long, so it is WEAK; "Passw0rd" is
    // GOOD and "Passw0rd!" is STRONG.
    return when {
        password.isEmpty() -> PasswordStrength.EMPTY
        password.length < 6 || score <= 1 -> PasswordStrength.WEAK
        score == 2 -> PasswordStrength.FAIR
        score == 3 -> PasswordStrength.GOOD
        else -> PasswordStrength.STRONG
    }
}

@Composable
fun PasswordStrengthBar(password: String) {
    val strength = passwordStrength(password)
    // No bar and no label at all for an empty password.
    if (strength == PasswordStrength.EMPTY) return
    Column(modifier = Modifier.fillMaxWidth()) {
        // The bar's fill, its colour and the label under it all come from the same strength value.
        LinearProgressIndicator(
            progress = { strength.fraction },
            modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
            color = strength.color,
            trackColor = authDivider,
        )
        Text(strength.label, color = strength.color, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/** Six boxes over one digits-only field; the code is cut to six digits. */
@Composable
fun OtpInputRow(otp: String, onOtpChange: (String) -> Unit) {
    // Non-digits are dropped before the cut, so pasting "12-34 56 78" hands "123456" to
    // onOtpChange. The caller's otp therefore never holds more than the six boxes can show.
    BasicTextField(
        value = otp,
        onValueChange = { v -> onOtpChange(v.filter { it.isDigit() }.take(6)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        decorationBox = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The boxes are drawn from otp, and innerTextField is never placed, so they are
                // all that shows. The box at index otp.length gets the focus border as the next
                // slot to fill; once all six are filled, no box is highlighted.
                repeat(6) { i ->
                    Box(
                        modifier = Modifier
                            .size(width = 44.dp, height = 52.dp)
                            .border(1.dp, if (i == otp.length) authInputFocus else authInputBorder, RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // getOrNull leaves the boxes past the end of the code empty.
                        Text(otp.getOrNull(i)?.toString() ?: "", color = authText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    )
}

/** Full-width dark button; a spinner replaces the text while [isLoading]. */
@Composable
fun AuthPrimaryButton(text: String, onClick: () -> Unit, isLoading: Boolean = false, enabled: Boolean = true) {
    // A loading button is also disabled, so repeated taps cannot fire onClick again while a
    // request runs.
    Button(
        onClick = onClick,
        enabled = enabled && !isLoading,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = authBtnDark, contentColor = Color.White),
    ) {
        if (isLoading) {
            // The 20 dp spinner fits inside the fixed 52 dp height, so the button does not change
            // size when loading starts.
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Google's "G" in its blue, before the button's text. */
@Composable
fun GoogleMarkIcon() {
    // The end padding keeps the mark apart from the button text that follows it.
    Text("G", color = Color(0xFF4285F4), fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 10.dp))
}
