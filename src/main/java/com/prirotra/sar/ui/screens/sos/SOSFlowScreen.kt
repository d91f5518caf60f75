/*
 * The SOS flow as one screen over SOSViewModel's state: the countdown (tap the number to cancel),
 * then the chat with the operator (bubbles, notices, photos, dispatch countdowns), the call header
 * and the ringing dialog, the location and SOS-ID sheets, and dictation through
 * VoiceRecognitionManager. A ban reported by the view model leaves through onUserDeleted once.
 */
package com.prirotra.sar.ui.screens.sos

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirotra.sar.service.VoiceRecognitionManager
import com.prirotra.sar.service.VoiceState
import com.prirotra.sar.ui.chat.AmiCallState
import com.prirotra.sar.ui.chat.AmiHeader
import com.prirotra.sar.ui.chat.AmiImageBubble
import com.prirotra.sar.ui.chat.AmiInput
import com.prirotra.sar.ui.chat.AmiNotice
import com.prirotra.sar.ui.chat.AmiTextBubble
import com.prirotra.sar.ui.chat.amiWallpaper
import com.prirotra.sar.ui.i18n.Text
import com.prirotra.sar.ui.i18n.tr
import com.prirotra.sar.ui.theme.SOSRed
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Matches a whole message of the form ![](url) with an empty alt text; group 1 is the url, so
 * "![](/files/a.jpg)" gives "/files/a.jpg", while any text before or after it keeps the message a
 * plain bubble.
 */
private val IMAGE_MD = Regex("""^!\[]\((.+)\)$""")

/**
 * The SOS screen: countdown while PENDING, then chat, call and sheets; onError leaves it, and
 * onViewTranscript opens the call transcript.
 */
@Composable
fun SOSFlowScreen(
    viewModel: SOSViewModel,
    onError: () -> Unit,
    onViewTranscript: () -> Unit,
    onUserDeleted: (reason: String?) -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    val ctx = LocalContext.current

    // Dictation: recognised text fills the draft, voice commands send it or open the sheets.
    val voice = remember { VoiceRecognitionManager(ctx) }
    // Keyed on the remembered manager, so the effect is set up once per screen entry and its
    // clean-up is whatever VoiceManagerDisposable returns.
    DisposableEffect(voice) { VoiceManagerDisposable(voice) }
    // Shared with SendFlashCollector and read by AmiInput's listening flag, so a voice "send" can
    // light the mic for a moment.
    val sendFlash = remember { mutableStateOf(false) }
    val voiceState by voice.state.collectAsState()
    val voiceLevel by voice.rmsNorm.collectAsState()
    val voiceError by voice.errorMessage.collectAsState()
    // Each flow gets its own child coroutine, because collect never returns; all of them stop when
    // the screen leaves composition.
    LaunchedEffect(voice) {
        launch { voice.recognizedText.collect { viewModel.appendVoiceText(it) } }
        launch { voice.partialText.collect { viewModel.setVoicePartialText(it) } }
        launch { voice.sendTriggered.collect(SendFlashCollector(viewModel, sendFlash)) }
        launch { voice.locationTriggered.collect(LocationCollector(viewModel)) }
        launch { voice.sosIdTriggered.collect { viewModel.showSosId() } }
        // A detected keyword starts direct listening, so the next phrase is dictated.
        launch { voice.keywordTriggered.collect { voice.startDirectListening() } }
        launch {
            voice.answerCallTriggered.collect {
                // The view model's current value is read when the command arrives, so a spoken
                // answer only acts while the call is ringing.
                if (viewModel.uiState.value.callPhase == CallPhase.RINGING) viewModel.answerCall()
            }
        }
    }

    // Keyed on isBanned: it fires when the flag becomes true and again only if it drops and turns
    // true once more.
    LaunchedEffect(state.isBanned) { if (state.isBanned) onUserDeleted(state.bannedReason) }

    // The microphone is asked for before answering a call or dictating.
    var afterMic by remember { mutableStateOf<(() -> Unit)?>(null) }
    // afterMic holds the action waiting for permission; it runs only when granted and is cleared
    // either way, so a later result cannot replay it.
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) afterMic?.invoke() else viewModel.notice("Fără microfon nu pot răspunde la apel.")
        afterMic = null
    }
    // Always goes through the permission request; if permission is already held, the result comes
    // back granted and the action runs.
    fun withMic(action: () -> Unit) {
        afterMic = action
        micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }
    // GetContent returns null when the user backs out, and then no image is sent.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(viewModel::sendImage)
    }

    // While PENDING only the countdown is drawn and the early return skips the chat and all
    // dialogs; cancelling stops the countdown and leaves through onError.
    if (state.phase == SOSPhase.PENDING) {
        Countdown(state.countdownSeconds) {
            viewModel.cancelCountdown()
            onError()
        }
        return
    }

    // Restarted whenever callPhase or callStartTimeMs changes; each tick is whole seconds since
    // the start, e.g. 65,400 ms elapsed gives 65.
    val callSeconds by produceState(0, state.callPhase, state.callStartTimeMs) {
        while (state.callPhase == CallPhase.IN_CALL && state.callStartTimeMs > 0L) {
            value = ((System.currentTimeMillis() - state.callStartTimeMs) / 1000).toInt()
            delay(1000)
        }
    }
    // Set by a long press on a message; while non-null the delete dialog below is shown.
    var toDelete by remember { mutableStateOf<ChatEntry?>(null) }

    Column(Modifier.fillMaxSize().amiWallpaper()) {
        // onCall is supplied only when an SOS id exists and no call is going; the call bar is
        // built while in a call or while the user's own call rings, with connected false in the
        // latter case.
        AmiHeader(
            name = state.operatorName ?: "Operator",
            photoUrl = state.operatorPhotoUrl,
            onBack = {
                viewModel.reset()
                onError()
            },
            onCall = if (state.sosId != null && state.callPhase == CallPhase.NONE) {
                { withMic { viewModel.startCall() } }
            } else {
                null
            },
            call = if (state.callPhase == CallPhase.IN_CALL || state.userCalling) AmiCallState(
                connected = state.callPhase == CallPhase.IN_CALL,
                seconds = callSeconds,
                level = state.soundLevel,
                onHangup = viewModel::endCall,
            ) else null,
        )
        // The checks run in order, so a closed chat hides any error, and an error hides the "sent"
        // text even when an SOS id exists.
        val status = when {
            state.chatClosed -> "Conversația s-a încheiat. Pentru o urgență nouă, trimite din nou SOS."
            state.isConnecting -> "Se trimite SOS-ul..."
            // The retry hint is added only while the view model reports it is resending the alert.
            state.errorMsg != null -> state.errorMsg +
                if (state.isRetrying) "\n" + tr("Serverul nu răspunde încă. Alerta se retrimite singură.") else ""
            state.sosId != null -> "SOS trimis. Scrie detalii sau apasă microfon."
            else -> null
        }
        status?.let {
            Text(
                it,
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                color = if (state.errorMsg != null) SOSRed else MaterialTheme.colorScheme.onBackground,
            )
        }
        // Back is offered only when sending failed before any SOS id was issued; reset runs before
        // leaving.
        if (state.errorMsg != null && state.sosId == null) {
            TextButton(
                onClick = {
                    viewModel.reset()
                    onError()
                },
            ) { Text("Înapoi") }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = viewModel::showLocation) { Text("Locația ta") }
            TextButton(onClick = viewModel::showSosId) { Text("ID SOS") }
            // Mute is shown only during a connected call.
            if (state.callPhase == CallPhase.IN_CALL) {
                IconButton(onClick = viewModel::toggleMute) {
                    Icon(if (state.isMuted) Icons.Filled.MicOff else Icons.Filled.Mic, tr("Microfon"))
                }
            }
            // The transcript link stays once a call has begun and remains while any transcript
            // lines exist after the call ends.
            if (state.callPhase != CallPhase.NONE || state.callTranscript.isNotEmpty()) {
                TextButton(onClick = onViewTranscript) { Text("Transcriere") }
            }
        }
        // The last lines of the call, each side named as in CallTranscriptScreen.
        state.callTranscript.takeLast(2).forEach {
            Text(
                (if (it.side == "operator") tr("Operator") else tr("Tu")) + ": " + it.text,
                modifier = Modifier.padding(horizontal = 8.dp),
                fontSize = 12.sp,
            )
        }

        val listState = rememberLazyListState()
        // Keyed on the list size, so it scrolls to the newest entry only when entries are added or
        // removed, not when one changes in place.
        LaunchedEffect(state.chatHistory.size) {
            if (state.chatHistory.isNotEmpty()) listState.animateScrollToItem(state.chatHistory.size - 1)
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A long press marks the entry for the delete dialog.
            items(state.chatHistory) { entry -> ChatRow(entry, viewModel) { toDelete = entry } }
        }

        if (state.voicePartialText.isNotBlank()) {
            Text(state.voicePartialText, Modifier.padding(horizontal = 8.dp))
        }
        when {
            // A voice error takes priority over the listening and processing labels.
            voiceError.isNotBlank() -> Text(voiceError, Modifier.padding(horizontal = 8.dp), color = SOSRed)
            voiceState == VoiceState.LISTENING -> Text("Ascultă...", Modifier.padding(horizontal = 8.dp))
            voiceState == VoiceState.PROCESSING -> Text("Se procesează...", Modifier.padding(horizontal = 8.dp))
        }
        // Before an SOS id exists, Send updates the alert's details; afterwards it posts the draft
        // as a chat message.
        AmiInput(
            value = state.description,
            onValueChange = viewModel::updateDescription,
            onSend = {
                if (state.sosId != null) viewModel.sendChatMessage(state.description)
                else viewModel.sendDetailsUpdate()
            },
            onMic = {
                when {
                    // Dictation is refused during any call phase; a second tap stops listening,
                    // otherwise the mic permission is checked before starting.
                    state.callPhase != CallPhase.NONE -> viewModel.notice("Închide apelul ca să scrii cu vocea.")
                    voiceState == VoiceState.LISTENING -> voice.stopListening()
                    else -> withMic { voice.startDirectListening() }
                }
            },
            onAttach = if (state.sosId != null) ({ picker.launch("image/*") }) else null,
            listening = voiceState == VoiceState.LISTENING || sendFlash.value,
            level = voiceLevel,
            onFocusChange = { voice.keyboardActive = it },
        )
    }

    // The ringing dialog is only for calls from the operator; its empty onDismissRequest means
    // tapping outside cannot dismiss it.
    if (state.callPhase == CallPhase.RINGING && !state.userCalling) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Apel SOS") },
            text = { Text(state.callOperatorName.ifBlank { "Operator" } + " " + tr("te sună…")) },
            confirmButton = {
                TextButton(onClick = { withMic { viewModel.answerCall() } }) { Text("Răspunde") }
            },
            dismissButton = { TextButton(onClick = viewModel::rejectCall) { Text("Refuză") } },
        )
    }
    // The confirm text depends on who sent the entry: the user's own messages are deleted, the
    // others are hidden.
    toDelete?.let { entry ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            text = { Text(entry.text) },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deleteMessage(entry)
                        toDelete = null
                    },
                ) { Text(if (entry.isFromUser) "Șterge mesajul" else "Ascunde mesajul") }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("Anulează") } },
        )
    }
    // Coordinates use six decimals in Locale.US so the separator is always a dot, e.g. 44.4268
    // becomes "44.426800"; without a location a dash is shown.
    if (state.showLocationSheet) {
        val sos = state.activeSOS
        AlertDialog(
            onDismissRequest = viewModel::hideSheets,
            title = { Text("Locația ta") },
            text = {
                Text(
                    if (sos != null && sos.hasLocation) {
                        "%.6f, %.6f".format(Locale.US, sos.latitude, sos.longitude)
                    } else {
                        "—"
                    },
                )
            },
            confirmButton = { TextButton(onClick = viewModel::hideSheets) { Text("Închide") } },
            dismissButton = {
                TextButton(onClick = {
                    viewModel.prepareEmergencySms { to, body ->
                        val sms = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$to"))
                            .putExtra("sms_body", body)
                        // ACTION_SENDTO with an smsto: uri opens an SMS app with the recipient and
                        // body filled in; if no app can take it, a toast is shown.
                        try {
                            ctx.startActivity(sms)
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(ctx, tr("Nu am găsit o aplicație de SMS."), Toast.LENGTH_SHORT).show()
                        }
                    }
                }) { Text("SMS") }
            },
        )
    }
    // Shows the SOS id, or a dash if none exists yet.
    if (state.showSosIdSheet) {
        AlertDialog(
            onDismissRequest = viewModel::hideSheets,
            title = { Text("ID SOS") },
            text = { Text(state.sosId ?: "—") },
            confirmButton = { TextButton(onClick = viewModel::hideSheets) { Text("Închide") } },
        )
    }
}

/**
 * Both the large number and the text button call onCancel; the wording uses the singular only at
 * exactly 1 second.
 */
@Composable
private fun Countdown(seconds: Int, onCancel: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "SOS se trimite în $seconds " + if (seconds == 1) "secundă" else "secunde",
            fontWeight = FontWeight.Bold,
        )
        Text(
            "$seconds",
            modifier = Modifier.clickable(onClick = onCancel).padding(24.dp),
            color = SOSRed,
            fontSize = 96.sp,
            fontWeight = FontWeight.Bold,
        )
        Text("Atinge cifra ca să anulezi")
        TextButton(onClick = onCancel) { Text("Anulează") }
    }
}

/**
 * System entries are drawn as notices even if their text looks like an image; image urls go
 * through resolveUrl before display.
 */
@Composable
private fun ChatRow(entry: ChatEntry, viewModel: SOSViewModel, onLongClick: () -> Unit) {
    val image = IMAGE_MD.matchEntire(entry.text)?.groupValues?.get(1)
    when {
        entry.isSystem -> AmiNotice(entry.text)
        image != null -> AmiImageBubble(
            url = viewModel.resolveUrl(image),
            mine = entry.isFromUser,
            time = entry.time,
            onLongClick = onLongClick,
        )
        else -> AmiTextBubble(
            entry.text,
            entry.isFromUser,
            entry.time,
            label = entry.dept,
            onLongClick = onLongClick,
        )
    }
    // Entries without a dispatch countdown stop after the bubble.
    val until = entry.countdownUntilMs ?: return
    val result = entry.countdownResult
    // Once a result is set, only "stopped" gives the cancelled notice; any other result says help
    // has left.
    if (result != null) {
        AmiNotice(
            if (result == "stopped") "Trimiterea a fost anulată. Nu a plecat nimic." else "Ajutorul a plecat.",
        )
        return
    }
    // Whole seconds left, truncated and kept at zero or above, e.g. 4,999 ms gives 4; the loop
    // ends at 0 and restarts when until changes.
    val left by produceState(((until - System.currentTimeMillis()) / 1000).coerceAtLeast(0), until) {
        while (value > 0) {
            delay(1000)
            value = ((until - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
        }
    }
    // The whole notice is clickable and calls stopDispatch, even after the count reaches zero.
    Box(Modifier.fillMaxWidth().clickable(onClick = viewModel::stopDispatch)) {
        AmiNotice(
            if (left > 0) "Ajutorul pleacă în $left s. Apasă aici ca să anulezi." else "Se trimite ajutorul…",
        )
    }
}
