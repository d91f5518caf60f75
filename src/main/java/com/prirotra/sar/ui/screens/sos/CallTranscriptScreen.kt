/*
 * Lists the running call's transcript lines (operator or "Tu", time, text) under the SOS id, with
 * an empty state while nothing has been transcribed; Back calls onBack.
 */
package com.prirotra.sar.ui.screens.sos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirotra.sar.ui.i18n.Text
import com.prirotra.sar.ui.i18n.tr

/**
 * The transcript screen; navigation is left to the caller through onBack.
 */
@Composable
fun CallTranscriptScreen(
    transcript: List<TranscriptEntry>,
    sosId: String?,
    onBack: () -> Unit,
) {
    // The background is painted here so the transcript sits on the theme's background colour.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp),
    ) {
        TextButton(onClick = onBack) { Text("Înapoi") }
        Text(
            text = "Transcriere apel",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        // The SOS id line is left out when no id exists; only its label is translated.
        sosId?.let { Text(text = tr("ID SOS") + ": " + it, fontSize = 12.sp) }
        // With no lines yet, the empty-state texts are shown and return@Column ends the column
        // before the list is built.
        if (transcript.isEmpty()) {
            Text(
                text = "Nicio transcriere",
                modifier = Modifier.padding(top = 24.dp),
                fontWeight = FontWeight.Bold,
            )
            Text("Transcrierea va apărea aici în timpul apelului.")
            return@Column
        }
        LazyColumn(
            modifier = Modifier.padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only the side "operator" is shown as Operator; any other value, whatever it is, is
            // labelled as the user ("Tu").
            items(transcript) { line ->
                val speaker = if (line.side == "operator") tr("Operator") else tr("Tu")
                // The time is printed as the entry holds it, with no formatting here.
                Text(
                    text = speaker + " · " + line.time,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(line.text)
            }
        }
    }
}
