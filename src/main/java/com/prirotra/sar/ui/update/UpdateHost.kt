/*
 * Shows the app-update flow as Compose dialogs driven by the view-model's state flow: an offer
 * with size and notes, a progress dialog while downloading, a permission prompt, and a failure
 * dialog with retry. Buttons only call back into the view-model, which moves the state on. When
 * the state becomes Install, an effect starts the system installer and then dismisses it, even
 * while dialogs are disabled. A lifecycle observer notifies the view-model on every resume, so the
 * install permission can be re-checked after the user returns from settings.
 */
package com.prirotra.sar.ui.update

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.prirotra.sar.ui.i18n.Text

/** Formats a byte count as megabytes with one decimal place, e.g. "5.5". */
private fun megabytes(bytes: Long): String =
    String.format("%.1f", bytes / (1024.0 * 1024.0))

/**
 * Renders a dialog matching the view-model's update state; the downloading
 * state has no dismiss button. When the state reaches [UpdateUi.Install] it
 * launches the installer once and dismisses the state in the view-model.
 * Shows no dialog while [enabled] is false.
 */
@Composable
fun UpdateHost(
    enabled: Boolean = true,
    viewModel: UpdateViewModel = hiltViewModel(),
) {
    // Each emission of the state flow recomposes this function, so the dialog shown always follows
    // the latest state.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current

    // Re-check the install-permission grant whenever the activity resumes.
    DisposableEffect(context) {
        // If the context is not a ComponentActivity, the lifecycle is null and no observer is ever
        // registered.
        val lifecycle = (context as? ComponentActivity)?.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.permissionMayHaveChanged()
        }
        lifecycle?.addObserver(observer)
        // Removing the observer when the context changes or the host leaves composition keeps an
        // old observer from calling the view-model.
        onDispose { lifecycle?.removeObserver(observer) }
    }

    // Hand off to the system installer, then clear the state.
    val current = state
    // The delegated state is copied into a plain local so the smart casts here and in the when
    // below compile.
    if (current is UpdateUi.Install) {
        // Keyed on the file, so the installer starts once per file rather than on every
        // recomposition.
        LaunchedEffect(current.file) {
            // An exception from startActivity is swallowed, and dismiss still runs afterwards.
            runCatching { context.startActivity(viewModel.installIntent(current.file)) }
            viewModel.dismiss()
        }
    }

    // No dialogs while disabled.
    if (!enabled) return

    // The install effect above runs before the enabled check, so disabling the host hides dialogs
    // but not the installer hand-off.
    when (val ui = current) {
        // Install shows no dialog because the effect above handles it.
        UpdateUi.None, is UpdateUi.Install -> Unit

        is UpdateUi.Offer -> AlertDialog(
            onDismissRequest = { viewModel.dismiss() },
            confirmButton = {
                TextButton(onClick = { viewModel.accept(ui.info) }) {
                    Text("Actualizează acum")
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismiss() }) { Text("Mai târziu") }
            },
            title = { Text("Actualizare disponibilă") },
            text = {
                Column {
                    // The size is formatted in the default locale, so 5,767,168 bytes shows as 5.5
                    // or 5,5.
                    Text(
                        "Versiunea ${ui.info.versionName} este gata " +
                            "(${megabytes(ui.info.sizeBytes)} MB). Vrei să actualizezi acum?",
                    )
                    // Blank notes add neither the spacer nor an empty text line.
                    if (ui.info.notes.isNotBlank()) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(ui.info.notes)
                    }
                }
            },
        )

        is UpdateUi.Downloading -> AlertDialog(
            // No dismiss button while downloading.
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("Se descarcă actualizarea…") },
            text = {
                Column {
                    // Progress is the percentage scaled to 0..1, so 45 becomes 0.45.
                    LinearProgressIndicator(
                        progress = { ui.percent / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // The same percentage is shown as text, matching the bar.
                    Text("${ui.percent}%")
                }
            },
        )

        is UpdateUi.NeedsPermission -> AlertDialog(
            onDismissRequest = { viewModel.dismiss() },
            confirmButton = {
                TextButton(onClick = {
                    runCatching { context.startActivity(viewModel.allowInstallIntent()) }
                }) { Text("Permite") }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismiss() }) { Text("Renunță") }
            },
            title = { Text("Permisiune necesară") },
            text = {
                Text(
                    "Pentru a instala actualizarea, permite aplicației " +
                        "„Instalează aplicații de sursă necunoscută”.",
                )
            },
        )

        is UpdateUi.Failed -> AlertDialog(
            onDismissRequest = { viewModel.dismiss() },
            confirmButton = {
                TextButton(onClick = { viewModel.accept(ui.info) }) { Text("Reîncearcă") }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismiss() }) { Text("Renunță") }
            },
            title = { Text("Actualizarea a eșuat") },
            text = { Text(ui.reason) },
        )
    }
}
