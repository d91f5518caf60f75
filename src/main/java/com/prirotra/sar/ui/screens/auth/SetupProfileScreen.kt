/*
 * Collects a new user's profile right after account creation and passes it to
 * AuthViewModel.completeSetupProfile. Every field lives in remembered Compose state inside
 * SetupProfileScreen, and each recomposition recomputes validity from those fields, so the submit
 * button turns on only once name, birth date, sex and phone pass their checks. Navigation goes
 * back through the view model: a NavigateToMain value arriving on viewModel.event is cleared and
 * then forwarded to onNavigateToMain. A dialog date picker writes the birth date as display text,
 * and two private helpers draw the section dividers and the toggle chips used for both sex and
 * blood type.
 */
package com.prirotra.sar.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prirotra.sar.ui.i18n.Text
import com.prirotra.sar.ui.theme.AuthBg
import com.prirotra.sar.ui.theme.AuthBgAccent
import com.prirotra.sar.ui.theme.AuthBgCard
import com.prirotra.sar.ui.theme.AuthInputFocus
import com.prirotra.sar.ui.theme.AuthText
import com.prirotra.sar.ui.theme.AuthTextMuted

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * The list order is the order the chips appear on screen, and each label is also the exact string
 * stored in bloodType and sent on submit.
 */
private val BLOOD_TYPES = listOf("O-", "O+", "A-", "A+", "B-", "B+", "AB-", "AB+")

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SetupProfileScreen(viewModel: AuthViewModel, onNavigateToMain: () -> Unit) {
    // uiState supplies the info message, the error and isLoading, while event carries the signal
    // that is reacted to once below.
    val uiState by viewModel.uiState.collectAsState()
    val event by viewModel.event.collectAsState()

    // Keyed on event, so it runs again whenever the event value changes. clearEvent is called
    // before navigating so the view model is reset first and the same NavigateToMain is not acted
    // on a second time.
    LaunchedEffect(event) {
        if (event is AuthEvent.NavigateToMain) { viewModel.clearEvent(); onNavigateToMain() }
    }

    // Prefilled once from the view model. Because remember has no key, later changes to
    // pendingDisplayName never overwrite what the user has typed.
    var fullName by remember { mutableStateOf(viewModel.pendingDisplayName) }
    // These fields start empty on every visit and are kept only for as long as this screen stays
    // in composition.
    var phone by remember { mutableStateOf("") }
    var bloodType by remember { mutableStateOf("") }
    var allergies by remember { mutableStateOf("") }
    var conditions by remember { mutableStateOf("") }
    var medications by remember { mutableStateOf("") }
    var emergencyName by remember { mutableStateOf("") }
    var emergencyPhone by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }

    // Extended identity — required to submit: DOB + sex + phone + name.
    var dateOfBirth by remember { mutableStateOf("") }   // dd.MM.yyyy (display)
    // Holds the code "male", "female" or "other" rather than the visible label, and an empty
    // string means no choice yet.
    var gender by remember { mutableStateOf("") }
    // Drives the dialog that is composed after the main Column.
    var showDatePicker by remember { mutableStateOf(false) }

    // Only digits count, so spaces, "+" and dashes are allowed but never help reach the minimum.
    // For example, "+40 712 345" holds 8 digits and passes.
    val phoneDigits = phone.count { it.isDigit() }
    // The name is trimmed before it is measured, so "  A " counts as length 1 and fails. The
    // medical and emergency fields never affect this result.
    val isValid = fullName.trim().length >= 2 &&
        dateOfBirth.isNotBlank() &&
        gender.isNotBlank() &&
        phoneDigits >= 7

    // Any pendingMedium other than these two values falls back to the generic prompt.
    val subtitle = when (viewModel.pendingMedium) {
        "google" -> "Cont Google creat cu succes"
        "email"  -> "Cont creat cu succes"
        else     -> "Completează-ți profilul"
    }

    // The background comes before the inset paddings, so the gradient also fills behind the system
    // bars. imePadding sits before verticalScroll, so the content shrinks above the keyboard and
    // stays scrollable. The horizontal padding applies inside the scrolling area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(AuthBgCard, AuthBg, AuthBgAccent)))
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(40.dp))
        Text("Profilul tău", color = AuthText, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(subtitle, color = AuthTextMuted, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 19.sp)
        Spacer(Modifier.height(4.dp))
        Text(
            "Numele, data nașterii, sexul și telefonul sunt obligatorii. " +
                "Datele medicale sunt opționale și ajută echipele SAR în caz de urgență; " +
                "le poți completa și mai târziu din Setări.",
            color = AuthTextMuted.copy(alpha = 0.7f),
            fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 17.sp
        )

        // Shown only while uiState.info is non-null. A tap anywhere on the row calls dismissInfo,
        // and the ✕ glyph has no handler of its own.
        uiState.info?.let { msg ->
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(AuthInputFocus.copy(alpha = 0.12f))
                    .clickable { viewModel.dismissInfo() }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(msg, color = AuthInputFocus, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.weight(1f))
                Text("✕", color = AuthInputFocus, fontSize = 15.sp, modifier = Modifier.padding(start = 10.dp))
            }
        }

        Spacer(Modifier.height(20.dp))

        // Receives the current error and clearError as its dismiss action.
        AuthErrorBanner(uiState.error, onDismiss = viewModel::clearError)

        Spacer(Modifier.height(4.dp))

        // Personal info
        SectionLabel("Informații personale")

        AuthTextField(
            value = fullName,
            onValueChange = { fullName = it },
            label = "Nume complet *",
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next)
        )
        // The hint appears only after something has been typed, so an untouched form shows no red
        // text. Whitespace-only input such as "   " trims to length 0 and does show it.
        if (fullName.isNotEmpty() && fullName.trim().length < 2)
            Text("Minimum 2 caractere", color = Color(0xFFBF3517), fontSize = 11.sp,
                modifier = Modifier.align(Alignment.Start).padding(start = 4.dp))

        Spacer(Modifier.height(10.dp))

        // Date of birth
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            Text("Data nașterii *", color = AuthTextMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
            // Works as a read-only field that opens the picker when tapped. Its border switches to
            // the focus colour once a date has been chosen.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(AuthBgCard.copy(alpha = 0.6f))
                    .border(
                        1.dp,
                        if (dateOfBirth.isBlank()) AuthTextMuted.copy(alpha = 0.25f) else AuthInputFocus,
                        RoundedCornerShape(14.dp)
                    )
                    .clickable { showDatePicker = true }
                    .padding(16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Shows the format placeholder until a date is picked, then shows the stored
                // dd.MM.yyyy text.
                Text(
                    text = if (dateOfBirth.isBlank()) "Alege data (zz.ll.aaaa)" else dateOfBirth,
                    color = if (dateOfBirth.isBlank()) AuthTextMuted else AuthText,
                    fontSize = 15.sp
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            Text("Sex *", color = AuthTextMuted, fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 8.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Reuses BloodTypeChip. Unlike blood type, tapping the chip that is already
                // selected keeps it selected, so once a sex is chosen it can be changed but never
                // cleared, and the gender part of isValid stays true.
                listOf("male" to "Masculin", "female" to "Feminin", "other" to "Altul").forEach { (code, label) ->
                    BloodTypeChip(label = label, selected = gender == code, onClick = { gender = code })
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        AuthTextField(
            value = phone,
            onValueChange = { phone = it },
            label = "Număr de telefon *",
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Next)
        )
        // Uses the digit count rather than the raw length, so "abc" or "+40 7" still shows the
        // hint.
        if (phone.isNotEmpty() && phoneDigits < 7)
            Text("Introdu un număr de telefon valid", color = Color(0xFFBF3517), fontSize = 11.sp,
                modifier = Modifier.align(Alignment.Start).padding(start = 4.dp))

        Spacer(Modifier.height(20.dp))

        // Medical info
        SectionLabel("Date medicale (opțional)")

        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            Text("Grupă de sânge", color = AuthTextMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Tapping the chip that is already selected resets bloodType to "", which keeps
                // the field optional.
                BLOOD_TYPES.forEach { bt ->
                    BloodTypeChip(
                        label = bt,
                        selected = bloodType == bt,
                        onClick = { bloodType = if (bloodType == bt) "" else bt }
                    )
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        AuthTextField(
            value = allergies,
            onValueChange = { allergies = it },
            label = "Alergii",
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Next)
        )

        Spacer(Modifier.height(10.dp))

        AuthTextField(
            value = conditions,
            onValueChange = { conditions = it },
            label = "Afecțiuni medicale",
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Next)
        )

        Spacer(Modifier.height(10.dp))

        AuthTextField(
            value = medications,
            onValueChange = { medications = it },
            label = "Medicamente curente",
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Next)
        )

        Spacer(Modifier.height(20.dp))

        // Emergency contact
        SectionLabel("Contact de urgență (opțional)")

        AuthTextField(
            value = emergencyName,
            onValueChange = { emergencyName = it },
            label = "Nume contact urgență",
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next)
        )

        Spacer(Modifier.height(10.dp))

        AuthTextField(
            value = emergencyPhone,
            onValueChange = { emergencyPhone = it },
            label = "Telefon contact urgență",
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Next)
        )

        Spacer(Modifier.height(20.dp))

        // Notes
        SectionLabel("Note suplimentare (opțional)")

        AuthTextField(
            value = notes,
            onValueChange = { notes = it },
            label = "Orice informație utilă pentru salvatori",
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Done)
        )

        Spacer(Modifier.height(28.dp))

        // Disabled until isValid holds, and the label changes while a save is loading. The
        // arguments are positional, so their order must match completeSetupProfile's parameters.
        // dateOfBirth goes out as the dd.MM.yyyy display string, gender as its code, and bloodType
        // may be empty.
        AuthPrimaryButton(
            text = if (uiState.isLoading) "Se salvează..." else "Finalizare",
            onClick = {
                viewModel.completeSetupProfile(
                    fullName, phone, bloodType,
                    allergies, conditions, medications,
                    emergencyName, emergencyPhone, notes,
                    dateOfBirth, gender
                )
            },
            isLoading = uiState.isLoading,
            enabled = isValid
        )
        // Extra bottom padding below the submit button.
        Spacer(Modifier.height(40.dp))
    }

    // The picker state is created inside this branch, so it is dropped when the dialog closes.
    // Reopening the dialog starts again at the default date rather than at the last pick.
    if (showDatePicker) {
        // Default the picker to January 1st, 30 years ago.
        val currentYear = LocalDate.now().year
        // Built at midnight UTC because the Material date picker reads and reports its selection
        // as UTC epoch milliseconds. With a current year of N, the default is January 1 of year
        // N−30.
        val defaultMillis = LocalDate.of(currentYear - 30, 1, 1)
            .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = defaultMillis,
            yearRange = 1920..currentYear
        )
        // Dismissing the dialog by tapping outside or by pressing the cancel button only hides it
        // and leaves dateOfBirth unchanged. OK also leaves it unchanged when nothing is selected.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    datePickerState.selectedDateMillis?.let { millis ->
                        val date = Instant.ofEpochMilli(millis)
                            .atZone(ZoneOffset.UTC).toLocalDate()
                        // The millis are read back through UTC, the same way the default was
                        // built, so the day does not shift by the device's offset. For example,
                        // day 5 of month 3 becomes "05.03." followed by the zero-padded four-digit
                        // year.
                        dateOfBirth = "%02d.%02d.%04d".format(date.dayOfMonth, date.monthValue, date.year)
                    }
                    showDatePicker = false
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text("Anulează") }
            }
        ) { DatePicker(state = datePickerState) }
    }
}

/**
 * Draws an uppercased caption between two hairlines. Both lines use weight 1f, so they split the
 * leftover width equally and the caption stays centred however long it is.
 */
@Composable
private fun SectionLabel(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .height(1.dp)
                .weight(1f)
                .background(AuthTextMuted.copy(alpha = 0.2f))
        )
        Text(
            text = text.uppercase(),
            color = AuthTextMuted.copy(alpha = 0.5f),
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp,
            modifier = Modifier.padding(horizontal = 10.dp)
        )
        Box(
            modifier = Modifier
                .height(1.dp)
                .weight(1f)
                .background(AuthTextMuted.copy(alpha = 0.2f))
        )
    }
}

/**
 * A pill-shaped toggle that holds no state of its own: the caller decides whether it is selected
 * and what a click does. The same chip is used for sex as well as blood type. Selection changes
 * the fill, border, text colour and weight together.
 */
@Composable
private fun BloodTypeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) AuthInputFocus.copy(alpha = 0.18f) else AuthBgCard.copy(alpha = 0.6f))
            .border(
                1.dp,
                if (selected) AuthInputFocus else AuthTextMuted.copy(alpha = 0.25f),
                RoundedCornerShape(20.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (selected) AuthInputFocus else AuthTextMuted,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
