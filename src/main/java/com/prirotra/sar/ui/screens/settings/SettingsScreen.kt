/*
 * Settings: profile and photo, emergency contacts, SOS gestures, countdown, sound, theme, language,
 * server address and connection, sign out. Shows SettingsViewModel's state and calls its actions;
 * the account email comes from the shared AuthViewModel.
 */
package com.prirotra.sar.ui.screens.settings

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirotra.sar.R
import com.prirotra.sar.data.model.GestureType
import com.prirotra.sar.data.remote.ConnectionState
import com.prirotra.sar.ui.components.UiverseThemeSwitch
import com.prirotra.sar.ui.i18n.Text
import com.prirotra.sar.ui.screens.auth.AuthViewModel
import kotlin.math.roundToInt

/**
 * The settings screen. Sign-out navigation is left to the caller through onNavigateToWelcome.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    authViewModel: AuthViewModel,
    onNavigateToWelcome: () -> Unit,
) {
    // collectAsState recomposes the screen each time the view model publishes a new uiState, so
    // every field below always shows the latest values.
    val state by viewModel.uiState.collectAsState()
    // orEmpty turns a null address into empty text, so the photo calls always get a String and the
    // account line at the bottom stays hidden.
    val email = authViewModel.currentEmail.orEmpty()
    // Keyed on the address: loadPhoto runs when the screen first appears and again whenever the
    // signed-in email changes.
    LaunchedEffect(email) { viewModel.loadPhoto(email) }
    // The callback gets a null uri when the picker is closed without a choice, and then nothing
    // changes.
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) viewModel.changePhoto(email, uri)
    }
    // The preview is read again whenever the view model bumps photoVersion.
    val photo = remember(state.photoFile, state.photoVersion) {
        // decodeFile returns null for a file it cannot read as an image, which leaves photo null
        // and shows the default avatar instead.
        state.photoFile?.let { BitmapFactory.decodeFile(it.path) }?.asImageBitmap()
    }

    // The whole screen scrolls as one column, and spacedBy puts 10 dp between every child,
    // including the divider and title that each SectionTitle emits.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Setări", fontSize = 26.sp, fontWeight = FontWeight.Bold)

        // ── Profile ──
        SectionTitle("Profilul tău")
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (photo != null) {
                Image(
                    bitmap = photo,
                    contentDescription = "Poză",
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape),
                )
            } else {
                // The default avatar is decorative, so it has no content description; the real
                // photo above is labelled.
                Image(
                    painter = painterResource(R.drawable.default_avatar),
                    contentDescription = null,
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape),
                )
            }
            // The spinner sits next to the avatar while the view model is still loading, changing
            // or removing the photo.
            if (state.photoBusy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp,
                )
            }
            // ImageOnly limits the system picker to images, so changePhoto never receives a video.
            OutlinedButton(
                onClick = {
                    val imageOnly = ActivityResultContracts.PickVisualMedia.ImageOnly
                    pickPhoto.launch(PickVisualMediaRequest(imageOnly))
                },
            ) { Text("Poză") }
            // The remove button appears only while a photo file exists.
            if (state.photoFile != null) {
                TextButton(onClick = { viewModel.removePhoto(email) }) { Text("Șterge") }
            }
        }
        state.statusMessage?.let { Text(it, fontSize = 13.sp) }

        val profile = state.profile
        // One flag switches the section between editable fields and read-only values;
        // toggleProfileEdit flips it both ways.
        if (state.isEditingProfile) {
            // Each field copies the current profile with one property changed and hands the whole
            // object to updateProfile, so keystrokes live in view model state until saveProfile is
            // pressed.
            SettingsField(
                value = profile.fullName,
                onValueChange = { viewModel.updateProfile(profile.copy(fullName = it)) },
                label = "Nume complet",
            )
            SettingsField(
                value = profile.phoneNumber,
                onValueChange = { viewModel.updateProfile(profile.copy(phoneNumber = it)) },
                label = "Telefon",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )
            SettingsField(
                value = profile.dateOfBirth,
                onValueChange = { viewModel.updateProfile(profile.copy(dateOfBirth = it)) },
                label = "Data nașterii (zz.ll.aaaa)",
            )
            SettingsField(
                value = profile.gender,
                onValueChange = { viewModel.updateProfile(profile.copy(gender = it)) },
                label = "Sex",
            )
            SettingsField(
                value = profile.bloodType,
                onValueChange = { viewModel.updateProfile(profile.copy(bloodType = it)) },
                label = "Grupa de sânge",
            )
            SettingsField(
                value = profile.allergies,
                onValueChange = { viewModel.updateProfile(profile.copy(allergies = it)) },
                label = "Alergii",
            )
            SettingsField(
                value = profile.medicalConditions,
                onValueChange = { viewModel.updateProfile(profile.copy(medicalConditions = it)) },
                label = "Condiții medicale",
            )
            SettingsField(
                value = profile.medications,
                onValueChange = { viewModel.updateProfile(profile.copy(medications = it)) },
                label = "Medicamente curente",
            )
            SettingsField(
                value = profile.notes,
                onValueChange = { viewModel.updateProfile(profile.copy(notes = it)) },
                label = "Note adiționale",
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = viewModel::saveProfile) { Text("Salvează") }
                TextButton(onClick = viewModel::toggleProfileEdit) { Text("Anulează") }
            }
        } else {
            // Read-only view; LabeledValue shows a dash for any blank value.
            LabeledValue("Nume complet", profile.fullName)
            LabeledValue("Telefon", profile.phoneNumber)
            LabeledValue("Data nașterii (zz.ll.aaaa)", profile.dateOfBirth)
            LabeledValue("Sex", profile.gender)
            LabeledValue("Grupa de sânge", profile.bloodType)
            LabeledValue("Alergii", profile.allergies)
            LabeledValue("Condiții medicale", profile.medicalConditions)
            LabeledValue("Medicamente curente", profile.medications)
            LabeledValue("Note adiționale", profile.notes)
            OutlinedButton(onClick = viewModel::toggleProfileEdit) { Text("Editează") }
        }
        // The saving notice follows isSaving, which saveProfile is expected to drive.
        if (state.isSaving) {
            Text(
                text = "Se salvează...",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
            )
        }

        // ── Emergency contacts ──
        SectionTitle("Contacte de urgență")
        if (profile.emergencyContacts.isEmpty()) {
            Text("Nu ai contacte de urgență adăugate", fontSize = 13.sp)
        }
        // Contacts are removed by id, so two contacts with the same name and phone are still
        // removed one at a time.
        profile.emergencyContacts.forEach { contact ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(contact.name.ifBlank { "Fără nume" }, fontWeight = FontWeight.SemiBold)
                    Text(contact.phone, fontSize = 13.sp)
                }
                TextButton(onClick = { viewModel.removeContact(contact.id) }) { Text("Șterge") }
            }
        }
        // The new contact's name and phone are local remembered state, kept across recompositions
        // but not across a configuration change.
        var contactName by remember { mutableStateOf("") }
        var contactPhone by remember { mutableStateOf("") }
        SettingsField(contactName, { contactName = it }, "Nume")
        SettingsField(
            value = contactPhone,
            onValueChange = { contactPhone = it },
            label = "Telefon contact urgență",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        // The values are trimmed before addContact and both fields are cleared afterwards; the
        // blank checks mean text made only of spaces cannot enable the button.
        OutlinedButton(
            onClick = {
                viewModel.addContact(contactName.trim(), contactPhone.trim())
                contactName = ""
                contactPhone = ""
            },
            enabled = contactName.isNotBlank() && contactPhone.isNotBlank(),
        ) { Text("Adaugă contact") }

        // ── Gestures ──
        SectionTitle("Gesturi SOS")
        // One switch per GestureType entry; a gesture missing from the map compares unequal to
        // true and shows as off.
        GestureType.entries.forEach { gesture ->
            SwitchRow(gesture.label, gesture.description, state.gestureSettings[gesture] == true) {
                viewModel.setGestureEnabled(gesture, it)
            }
        }

        // ── SOS countdown and sound ──
        SectionTitle("Timp SOS")
        Text("Countdown înainte de trimitere SOS: ${state.countdownSeconds}s", fontSize = 14.sp)
        // steps = 26 gives 26 stops between 3 and 30, so 28 positions, one per whole second (3, 4,
        // …, 30); roundToInt turns the slider's float into that second.
        Slider(
            value = state.countdownSeconds.toFloat(),
            onValueChange = { viewModel.updateCountdownSeconds(it.roundToInt()) },
            valueRange = 3f..30f,
            steps = 26,
        )
        SwitchRow(
            title = "Sunet și vibrații SOS",
            description = "Feedback la activare SOS, mesaje trimise și operator conectat",
            checked = state.soundEnabled,
            onCheckedChange = viewModel::setSoundEnabled,
        )

        // ── Theme and language ──
        SectionTitle("Temă")
        // The whole row is toggleable, so tapping the label flips the theme too; both the row and
        // the switch call setDarkTheme with the new value.
        Row(
            modifier = Modifier.toggleable(
                value = state.darkTheme,
                onValueChange = viewModel::setDarkTheme,
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            UiverseThemeSwitch(checked = state.darkTheme, onCheckedChange = viewModel::setDarkTheme)
            Text(if (state.darkTheme) "Temă întunecată" else "Temă deschisă")
        }
        SectionTitle("Limba asistentului AMI")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The selected language shows as a bold outlined button, the other as a plain text
            // button; tapping either calls updateLanguage, even for the current code.
            listOf("ro" to "Română", "en" to "English").forEach { (code, name) ->
                if (state.language == code) {
                    OutlinedButton(onClick = { viewModel.updateLanguage(code) }) {
                        Text(name, fontWeight = FontWeight.Bold)
                    }
                } else {
                    TextButton(onClick = { viewModel.updateLanguage(code) }) { Text(name) }
                }
            }
        }

        // ── Server ──
        SectionTitle("Server")
        // The full address, host and port are three separate fields, each forwarded as typed; the
        // port arrives as text and its parsing is left to updateServerPort.
        SettingsField(
            value = state.serverWsUrl,
            onValueChange = viewModel::updateServerWsUrl,
            label = "Server (https://… sau wss://…)",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        SettingsField(state.serverHost, viewModel::updateServerHost, "Host")
        SettingsField(
            value = state.serverPort.toString(),
            onValueChange = viewModel::updateServerPort,
            label = "Port",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // The when covers all three ConnectionState values, so adding a value to that enum stops
        // this from compiling until a label is given.
        Text(
            when (state.connectionState) {
                ConnectionState.CONNECTED -> "Conectat"
                ConnectionState.CONNECTING -> "Se conectează…"
                ConnectionState.DISCONNECTED -> "Deconectat"
            },
            fontSize = 14.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = viewModel::connectToServer) { Text("Conectează") }
            TextButton(onClick = viewModel::disconnectFromServer) { Text("Deconectează") }
        }

        // ── Account ──
        SectionTitle("Contul meu")
        if (email.isNotBlank()) Text(email, fontSize = 14.sp)
        // Sign-out only calls onNavigateToWelcome; this screen clears no session itself.
        OutlinedButton(onClick = onNavigateToWelcome) { Text("Deconectare") }
    }
}

/**
 * Emits a divider and a title straight into the caller's Column, so the caller's spacing also
 * separates the two.
 */
@Composable
private fun SectionTitle(text: String) {
    HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
    Text(text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
}

/**
 * The label is the background's text colour at 60% alpha, and a blank value is shown as an em dash
 * so the row never looks empty.
 */
@Composable
private fun LabeledValue(label: String, value: String) {
    Column {
        Text(
            text = label,
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
        )
        Text(value.ifBlank { "—" }, fontSize = 15.sp)
    }
}

/**
 * The row handles the toggle, and the Switch gets a null onCheckedChange, so a tap anywhere flips
 * the value once instead of the switch and the row both reacting.
 */
@Composable
private fun SwitchRow(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(description, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** One-line field in the theme's own colours (the auth fields keep the peach palette). */
@Composable
private fun SettingsField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // Single-line, full-width field; keyboardOptions lets callers ask for a phone, number or URI
    // keyboard.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        keyboardOptions = keyboardOptions,
    )
}
