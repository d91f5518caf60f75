/*
 * One SOS chat seen by the operator, over OperatorViewModel's state: the user's header with the
 * call control, claim or release, the user's details, the message history (loaded on open) and the
 * input; while a call runs, mute and hang up. IncomingCallDialog (also shown by the hub) lets the
 * operator answer or reject a user's call.
 */
package com.prirotra.sar.ui.screens.operator

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prirotra.sar.ui.chat.AmiCallState
import com.prirotra.sar.ui.chat.AmiHeader
import com.prirotra.sar.ui.chat.AmiImageBubble
import com.prirotra.sar.ui.chat.AmiInput
import com.prirotra.sar.ui.chat.AmiNotice
import com.prirotra.sar.ui.chat.AmiTextBubble
import com.prirotra.sar.ui.chat.amiWallpaper
import com.prirotra.sar.ui.i18n.Text
import com.prirotra.sar.ui.i18n.tr
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Matches a message that is nothing but a Markdown image with empty alt text, and captures its
 * target. "![](/u/a.jpg)" gives "/u/a.jpg"; "see ![](x)" does not match, because the ^ and $
 * anchors require the whole text.
 */
private val IMAGE_MD = Regex("""^!\[]\((.+)\)$""")

/**
 * The operator's view of one SOS chat. Navigation is left to the caller: Back calls onBack.
 */
@Composable
fun OperatorChatScreen(sosId: String, viewModel: OperatorViewModel, onBack: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    // Keyed on sosId, so messages load again when another chat opens, but not on every
    // recomposition.
    LaunchedEffect(sosId) { viewModel.loadMessages(sosId) }
    // The chat can be missing from the list; the header then falls back to sosId, the status text
    // is empty and the claim button shows "Preia".
    val chat = state.chats.firstOrNull { it.sosId == sosId }
    val messages = state.messagesByChat[sosId].orEmpty()
    // Remembered, so the formatter is not rebuilt on every recomposition.
    val timeFmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val httpBase = state.serverUrl.trim().trimEnd('/')
        .replace(Regex("^wss://"), "https://")
        .replace(Regex("^ws://"), "http://")
    // Saveable and keyed by sosId: the draft survives configuration changes and starts empty for
    // another chat.
    var draft by rememberSaveable(sosId) { mutableStateOf("") }

    // The microphone is asked for before calling or answering.
    var afterMic by remember { mutableStateOf<(() -> Unit)?>(null) }
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // The pending action runs once the permission dialog returns, whatever the user answered.
        // It is then cleared so it cannot run a second time.
        afterMic?.invoke()
        afterMic = null
    }
    // Only one action waits at a time; calling withMic again replaces the one still waiting.
    fun withMic(action: () -> Unit) {
        afterMic = action
        micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }

    // True only when the current call belongs to this chat, so a call in another chat does not
    // show its controls here.
    val thisCall = state.callSosId == sosId && state.callPhase != OpCallPhase.NONE
    // Restarts when the phase or start time changes and ticks once a second while IN_CALL; a call
    // started 65,400 ms ago shows 65. When the phase leaves IN_CALL the loop ends and the last
    // value stays.
    val callSeconds by produceState(0, state.callPhase, state.callStartedAt) {
        while (state.callPhase == OpCallPhase.IN_CALL && state.callStartedAt > 0L) {
            value = ((System.currentTimeMillis() - state.callStartedAt) / 1000).toInt()
            delay(1000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .amiWallpaper(),
    ) {
        AmiHeader(
            name = chat?.username ?: sosId,
            photoUrl = chat?.let { state.userPhotos[it.userId] },
            onBack = onBack,
            onCall = if (state.callPhase == OpCallPhase.NONE) {
                { withMic { viewModel.startCall(sosId) } }
            } else {
                // While any call phase is active, in this chat or another, there is no call
                // button, so a second call cannot be started.
                null
            },
            call = if (thisCall && state.callPhase != OpCallPhase.RINGING_IN) {
                // An incoming ring is left to IncomingCallDialog, so the header only shows
                // outgoing or connected calls. The level stays 0 because no microphone level is
                // read here.
                AmiCallState(
                    connected = state.callPhase == OpCallPhase.IN_CALL,
                    seconds = callSeconds,
                    level = 0f,
                    onHangup = viewModel::endCall,
                )
            } else {
                null
            },
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A claimed chat names its operator, with the translated "Operator" when there is no
            // name. A missing chat shows nothing, and any other status shows the creation time in
            // HH:mm.
            val status = when (chat?.status) {
                "claimed" -> "Preluat de " + (chat.operatorName ?: tr("Operator"))
                null -> ""
                else -> "Neadministrat · " + timeFmt.format(Date(chat.createdAt))
            }
            Text(
                text = status,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
            )
            if (thisCall) {
                Text(if (state.callPhase == OpCallPhase.IN_CALL) "În apel" else "Se apelează…")
                IconButton(onClick = viewModel::toggleMute) {
                    Icon(
                        imageVector = if (state.isMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                        contentDescription = tr("Microfon"),
                    )
                }
            }
            // Claim and release switch only on the status string, so any status other than
            // "claimed" offers "Preia".
            if (chat?.status == "claimed") {
                TextButton(onClick = { viewModel.releaseChat(sosId) }) { Text("Eliberează") }
            } else {
                TextButton(onClick = { viewModel.claimChat(sosId) }) { Text("Preia") }
            }
        }
        chat?.userProfile?.let { profile ->
            val lines = runCatching {
                // Each top-level entry becomes "key: value": {"bloodType":"0+","allergies":"none"}
                // shows "bloodType: 0+ · allergies: none". Nested objects or arrays appear as JSON
                // text, and a profile that is not a JSON object is shown as the raw string.
                Json.parseToJsonElement(profile).jsonObject.entries.map { (k, v) ->
                    val value = runCatching { v.jsonPrimitive.content }.getOrNull() ?: v.toString()
                    "$k: " + value
                }
            }.getOrElse { listOf(profile) }
            Text(
                text = lines.joinToString(" · "),
                modifier = Modifier.padding(horizontal = 8.dp),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onBackground,
            )
        }

        // The weight makes the list fill the space between the header rows and the input.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The loading notice wins over the empty notice, and any messages already held are
            // still listed under it.
            when {
                state.loadingMessages.contains(sosId) -> item { AmiNotice("Se încarcă…") }
                messages.isEmpty() -> item { AmiNotice("Niciun mesaj încă.") }
            }
            items(messages) { msg ->
                val time = timeFmt.format(Date(msg.createdAt))
                val image = IMAGE_MD.matchEntire(msg.text)?.groupValues?.get(1)
                // Every operator message counts as mine, not only this operator's.
                val mine = msg.senderKind == "operator"
                when {
                    msg.senderKind == "system" -> AmiNotice(msg.text)
                    image != null -> {
                        val url = if (image.startsWith("http")) {
                            image
                        } else {
                            httpBase + "/" + image.trimStart('/')
                        }
                        AmiImageBubble(url = url, mine = mine, time = time)
                    }
                    else -> AmiTextBubble(
                        text = msg.text,
                        mine = mine,
                        time = time,
                        label = msg.senderName,
                    )
                }
            }
        }

        // The draft is handed to the view model and then cleared. The mic does nothing and there
        // is no attach button.
        AmiInput(
            value = draft,
            onValueChange = { draft = it },
            onSend = {
                viewModel.sendMessage(sosId, draft)
                draft = ""
            },
            onMic = {},
            onAttach = null,
            placeholder = if (chat?.status == "claimed") {
                "Mesaj…"
            } else {
                "Preia chat-ul pentru a scrie…"
            },
        )
    }

    // Placed after the Column so the dialog shows over this screen; it draws nothing unless a call
    // is ringing in.
    IncomingCallDialog(state, viewModel)
}

/** The ringing dialog for a user's call: answer (after the microphone is allowed) or reject. */
@Composable
internal fun IncomingCallDialog(state: OperatorUiState, viewModel: OperatorViewModel) {
    // The launcher is registered before the early return so composition stays the same in every
    // phase. The call is answered whatever the permission answer is.
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        viewModel.answerCall()
    }
    if (state.callPhase != OpCallPhase.RINGING_IN) return
    // The empty dismiss handler keeps outside taps and Back from closing the dialog; only
    // answering or rejecting leaves it.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Apel SOS") },
        text = { Text(state.incomingCallerName + " " + tr("te sună…")) },
        confirmButton = {
            TextButton(onClick = { micPermission.launch(Manifest.permission.RECORD_AUDIO) }) {
                Text("Răspunde")
            }
        },
        dismissButton = { TextButton(onClick = viewModel::rejectCall) { Text("Refuză") } },
    )
}
