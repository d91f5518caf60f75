/*
 * Applies each event the server pushes to the SOS view model's shared UI state. Each event is
 * collected here, matched by type, and turned into one or more `_uiState.update` copies, so the
 * screen always sees a whole new snapshot. Some branches also play sounds, start or stop ringing
 * and audio, close the connection, or pass SDP and ICE data to the view model's WebRTC manager.
 * The call phase moves between NONE, RINGING and IN_CALL, and WebRTC data that arrives before a
 * manager is ready is held in the view model's pending fields. Chat entries are appended, merged
 * by id, given countdown results, or removed.
 */
package com.prirotra.sar.ui.screens.sos

import com.prirotra.sar.data.remote.ServerMessage
import com.prirotra.sar.util.SoundFeedback
import java.time.LocalTime
import kotlin.math.ceil
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Reacts to events pushed by the server (ack, chat, call signalling, WebRTC). */
internal class ServerMessageCollector(
    private val viewModel: SOSViewModel
) : FlowCollector<ServerMessage?> {
    /**
     * Runs once for each collected value. A null value or an unlisted message type falls into the
     * empty `else` branch and changes nothing. `with(viewModel)` gives the branches direct access
     * to the view model's state, client and audio helpers.
     */
    override suspend fun emit(value: ServerMessage?) {
        with(viewModel) {
                val msg = value
                when (msg) {
                    is ServerMessage.SOSAck -> {
                        // A repeated ack overwrites `sosId`, `aiResponse` and `equipment` with the
                        // newest values.
                        _uiState.update { s -> s.copy(sosId = msg.sosId, aiResponse = msg.aiResponse, equipment = msg.equipment) }
                    }
                    is ServerMessage.OperatorConnected -> {
                        // Dacă operatorul e deja marcat online cu același nume (event duplicat),
                        // ne abținem de la SoundFeedback și de la mesajul de welcome repetat.
                        if (_uiState.value.operatorOnline && _uiState.value.operatorName == msg.operatorName) {
                            // The early return leaves `emit` itself, and nothing follows the
                            // `when`. A reconnect under a different name still passes and adds
                            // another system entry.
                            return
                        }
                        // The sound plays before the state change, using the view model's
                        // `appContext`.
                        SoundFeedback.onOperatorConnected(appContext)
                        // The timestamp is the local wall-clock time, formatted with the view
                        // model's `timeFmt`.
                        val now = timeFmt.format(LocalTime.now())
                        _uiState.update { s -> s.copy(
                            operatorOnline = true,
                            operatorName = msg.operatorName,
                            operatorPhotoUrl = prirotraClient.resolveServerUrl(msg.operatorPhoto) ?: s.operatorPhotoUrl,
                            chatHistory = s.chatHistory + ChatEntry(
                                isFromUser = false,
                                text = "${msg.operatorName} a preluat SOS-ul",
                                time = now,
                                isSystem = true
                            )
                        ) }
                    }
                    is ServerMessage.OperatorProfile -> {
                        // Actualizează doar numele/fotografia operatorului, fără mesaj în chat-history.
                        _uiState.update { s -> s.copy(
                            operatorName = msg.operatorName.ifBlank { s.operatorName.orEmpty() }
                                .ifBlank { null },
                            operatorPhotoUrl = prirotraClient.resolveServerUrl(msg.operatorPhoto) ?: s.operatorPhotoUrl
                        ) }
                    }
                    is ServerMessage.OperatorDisconnected -> {
                        // The system entry is added whether or not a call is active.
                        val now = timeFmt.format(LocalTime.now())
                        _uiState.update { s -> s.copy(
                            operatorOnline = false,
                            chatHistory = s.chatHistory + ChatEntry(
                                isFromUser = false,
                                text = "Operatorul a ieșit",
                                time = now,
                                isSystem = true
                            )
                        ) }
                        // This reads the state after the update above. Only IN_CALL stops audio
                        // and resets the phase, so a RINGING phase is left as it is.
                        if (_uiState.value.callPhase == CallPhase.IN_CALL) {
                            stopAudio()
                            _uiState.update { s -> s.copy(callPhase = CallPhase.NONE) }
                        }
                    }
                    is ServerMessage.ChatMessage -> {
                        // Mesajele de la "operator" și "system" (cu dept) se adaugă în istoric;
                        // cele de la "user" sunt ecoul serverului pentru mesajele trimise de utilizator.
                        if (msg.from == "operator") {
                            // Operator entries keep the id, dept and countdown data. For example,
                            // `countdownSeconds` 29.5 with `countdownStartIn` 2 gives a deadline
                            // of now + 31500 ms and a total of ceil(29.5) = 30 seconds. When
                            // `countdownSeconds` is null, both fields stay null.
                            _uiState.update { s -> s.copy(
                                chatHistory = s.chatHistory + ChatEntry(
                                    isFromUser = false,
                                    text = msg.text,
                                    time = if (msg.time.isNotBlank()) msg.time else timeFmt.format(LocalTime.now()),
                                    id = msg.id,
                                    dept = msg.dept,
                                    countdownUntilMs = msg.countdownSeconds?.let { System.currentTimeMillis() + (1000 * (msg.countdownStartIn + it)).toLong() },
                                    countdownTotalS = msg.countdownSeconds?.let { ceil(it).toInt() }
                                )
                            ) }
                        } else if (msg.from == "system" && msg.dept != null) {
                            // A system message is kept only when it has a dept. It is flagged
                            // `isSystem` and stores no dept or countdown. A system message without
                            // a dept, or a message from any other sender, adds nothing.
                            _uiState.update { s -> s.copy(
                                chatHistory = s.chatHistory + ChatEntry(
                                    isFromUser = false,
                                    text = msg.text,
                                    time = if (msg.time.isNotBlank()) msg.time else timeFmt.format(LocalTime.now()),
                                    isSystem = true,
                                    id = msg.id
                                )
                            ) }
                        } else if (msg.from == "user") {
                            // The server's echo of the user's own message is handed to the view
                            // model rather than appended here.
                            onUserMessageFromServer(msg)
                        }
                    }
                    is ServerMessage.ChatHistory -> {
                        // Fuzionează istoricul primit cu ce avem local.
                        val currentHistory = _uiState.value.chatHistory
                        // Local entries without an id do not appear in this set.
                        val existingIds = currentHistory.mapNotNull { it.id }.toSet()
                        // A server message is kept only if its id is not already local, its text
                        // is not blank, and it comes from the operator or from the system with a
                        // dept. It is also dropped if any received local entry has the same text.
                        // This stops a live entry from being shown twice, but it also collapses
                        // repeated identical operator texts.
                        val merged = msg.messages
                            .filter { m -> m.id !in existingIds && m.text.isNotBlank() &&
                                      (m.from == "operator" || (m.from == "system" && m.dept != null)) &&
                                      // Sare peste textele deja afișate ca mesaje primite.
                                      currentHistory.none { !it.isFromUser && it.text == m.text } }
                            .map {
                                // Only operator entries keep their dept. Countdown fields are
                                // never restored from history.
                                ChatEntry(
                                    isFromUser = false,
                                    text = it.text,
                                    time = if (it.time.isNotBlank()) it.time else timeFmt.format(LocalTime.now()),
                                    isSystem = it.from == "system",
                                    id = it.id,
                                    dept = if (it.from == "operator") it.dept else null
                                )
                            }
                        // When every incoming message was filtered out, the state is left
                        // untouched.
                        if (merged.isNotEmpty()) {
                            // This is the smallest id among the local entries. It is null when no
                            // local entry has an id.
                            val minExistingId = existingIds.minOrNull()
                            // Messages with an id below the smallest local id go in front, and the
                            // rest go after. For example, local ids {40, 41} and incoming 12, 38,
                            // 45 give 12, 38, then the local entries, then 45. A null id counts as
                            // `Long.MAX_VALUE`, so it is appended. With no local ids, everything
                            // is prepended. Server order is kept within each part.
                            val (beforeAll, afterAll) = merged.partition { minExistingId == null || (it.id ?: Long.MAX_VALUE) < minExistingId }
                            _uiState.update { s -> s.copy(
                                chatHistory = beforeAll + s.chatHistory + afterAll
                            ) }
                        }
                    }
                    is ServerMessage.DispatchCountdownEnd -> {
                        // Countdown expirat — atașează rezultatul la intrările cu countdown încă nefinalizat.
                        _uiState.update { s -> s.copy(
                            chatHistory = s.chatHistory.map { entry ->
                                if (entry.countdownUntilMs != null && entry.countdownResult == null)
                                    // Every entry that has a deadline but no result gets the same
                                    // result. Entries that already have a result keep it.
                                    entry.copy(countdownResult = msg.result)
                                else entry
                            }
                        ) }
                    }
                    is ServerMessage.MessageDeleted -> {
                        // Elimină din istoric mesajul șters de server.
                        _uiState.update { s -> s.copy(
                            chatHistory = s.chatHistory.filterNot { it.id == msg.messageId }
                        ) }
                    }
                    is ServerMessage.ChatClosed -> {
                        // Operatorul a închis chat-ul: oprește soneria și închide conexiunea.
                        stopRinging()
                        // Ringing stops before the client disconnects. The `chatClosed` flag is
                        // set only after both steps.
                        prirotraClient.disconnect(true)
                        _uiState.update { s -> s.copy(chatClosed = true) }
                    }
                    is ServerMessage.CallOffer -> {
                        // Ignoră CallOffer duplicat — drop dacă apelul e deja în ringing sau in-call
                        if (_uiState.value.callPhase == CallPhase.NONE) {
                            // This branch acts only from NONE, so a repeated offer during RINGING
                            // or IN_CALL is dropped.
                            _uiState.update { s -> s.copy(
                                callPhase = CallPhase.RINGING,
                                callOperatorName = msg.operatorName,
                                userCalling = false
                            ) }
                            // Ringing starts after the state already shows RINGING.
                            startRinging()
                        }
                    }
                    is ServerMessage.CallAnswer -> {
                        // The answer moves the call to IN_CALL from any phase and records the
                        // connection time in epoch milliseconds.
                        _uiState.update { s -> s.copy(
                            callPhase = CallPhase.IN_CALL,
                            userCalling = false,
                            callStartTimeMs = System.currentTimeMillis()
                        ) }
                    }
                    is ServerMessage.CallReject -> {
                        // A rejection tears the call down like a hang-up, resets the phase and
                        // clears `userCalling`, then logs one system entry.
                        stopAudio()
                        leaveCommunicationMode()
                        val now = timeFmt.format(LocalTime.now())
                        _uiState.update { s -> s.copy(
                            callPhase = CallPhase.NONE,
                            userCalling = false,
                            chatHistory = s.chatHistory + ChatEntry(isFromUser = false, text = "Operatorul a refuzat apelul", time = now, isSystem = true)
                        ) }
                    }
                    is ServerMessage.CallEnd -> {
                        // Apel pierdut: încă în RINGING, fără ca utilizatorul să fi inițiat apelul.
                        val wasMissed = _uiState.value.callPhase == CallPhase.RINGING && !_uiState.value.userCalling
                        // Both the missed-call check and `callEndLog()` read the state before the
                        // reset below clears `callPhase`, `userCalling` and `callStartTimeMs`.
                        val endLog = if (wasMissed) "Apel pierdut" else callEndLog()
                        // RINGING also counts here, so a missed call still produces an end entry,
                        // while a CallEnd with no call active adds nothing.
                        val wasInCall = _uiState.value.callPhase != CallPhase.NONE
                        // Audio is stopped whatever the phase, before the state reset.
                        stopAudio()
                        leaveCommunicationMode()
                        val now = timeFmt.format(LocalTime.now())
                        // Mesajul de final se adaugă doar dacă exista un apel în curs.
                        _uiState.update { s -> s.copy(
                            callPhase = CallPhase.NONE,
                            callOperatorName = "",
                            userCalling = false,
                            callStartTimeMs = 0L,
                            soundLevel = 0f,
                            chatHistory = if (wasInCall)
                                s.chatHistory + ChatEntry(isFromUser = false, text = endLog, time = now, isSystem = true)
                            else s.chatHistory
                        ) }
                    }
                    is ServerMessage.CallTranscript -> {
                        // Transcript lines are appended in arrival order, with the side and time
                        // given by the server.
                        _uiState.update { s -> s.copy(
                            callTranscript = s.callTranscript + TranscriptEntry(
                                side = msg.side,
                                text = msg.text,
                                time = msg.time
                            )
                        ) }
                    }
                    is ServerMessage.WebRTCOffer -> {
                        // The phase is read once, and both decisions below use that value.
                        val phase = _uiState.value.callPhase
                        // Dacă e deja IN_CALL (re-negociere) și nu noi am inițiat apelul → procesăm
                        // imediat. Altfel → buffer SDP.
                        if (phase == CallPhase.IN_CALL && !isCallInitiator) {
                            // A renegotiation offer during a call that the operator started goes
                            // straight to the current manager.
                            webRTCManager?.handleOffer(msg.sdp)
                        } else {
                            // Any other offer is buffered for later use, and only the latest SDP
                            // is kept. This also covers the case where the user started the call.
                            pendingRemoteOffer = msg.sdp
                            // Operatorul sună: trece în RINGING doar dacă nu există apel și nu noi l-am inițiat.
                            if (phase == CallPhase.NONE && !isCallInitiator) {
                                // The name falls back from the message, to the known operator
                                // name, to a fixed default.
                                val name = msg.operatorName.ifBlank { _uiState.value.operatorName ?: "Operator" }
                                _uiState.update { s -> s.copy(
                                    callPhase = CallPhase.RINGING,
                                    callOperatorName = name,
                                    userCalling = false,
                                    operatorPhotoUrl = prirotraClient.resolveServerUrl(msg.operatorPhoto) ?: s.operatorPhotoUrl
                                ) }
                                startRinging()
                            }
                        }
                    }
                    is ServerMessage.WebRTCAnswer -> {
                        // The answer goes straight to the manager and is not buffered.
                        webRTCManager?.handleAnswer(msg.sdp)
                    }
                    is ServerMessage.ICECandidate -> {
                        // Fără manager activ, candidatul se păstrează în bufferul local.
                        val mgr = webRTCManager
                        // The manager is read into a local once, so the null check and the call
                        // use the same instance.
                        if (mgr != null) {
                            mgr.addIceCandidate(msg.candidate, msg.sdpMid, msg.sdpMLineIndex)
                        } else {
                            // Candidates wait as (candidate, sdpMid, sdpMLineIndex) triples, in
                            // arrival order, until a manager exists.
                            pendingIceCandidates.add(Triple(msg.candidate, msg.sdpMid, msg.sdpMLineIndex))
                        }
                    }
                    else -> if (msg != null) onServerMessage(msg)
                }
        }
    }
}
