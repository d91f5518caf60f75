/*
 * Runs one emergency session from the screen's side. The user starts a countdown, the alert is
 * sent, and it is retried until the server accepts it or reports a ban. After that it carries the
 * work chat, image uploads and a voice call with an operator. All visible state sits in one
 * SOSUiState flow that user actions and two server collectors started at construction copy and
 * replace. Calls try WebRTC peer-to-peer first and switch to PCM frames over the WebSocket if ICE
 * fails or times out. Call teardown always goes through stopAudio followed by
 * leaveCommunicationMode.
 */
package com.prirotra.sar.ui.screens.sos

import android.content.Context
import android.graphics.Matrix
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.prirotra.sar.call.WebRTCManager
import com.prirotra.sar.data.remote.ConnectionState
import com.prirotra.sar.data.remote.ServerMessage
import com.prirotra.sar.data.remote.PrirotraClient
import com.prirotra.sar.data.remote.UserBannedException
import com.prirotra.sar.data.repository.SOSRepository
import com.prirotra.sar.data.repository.UserProfileRepository
import com.prirotra.sar.ui.i18n.tr
import com.prirotra.sar.util.SoundFeedback
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.SimpleDateFormat
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

@HiltViewModel
class SOSViewModel @Inject constructor(
    @ApplicationContext internal val appContext: Context,
    internal val sosRepository: SOSRepository,
    private val userProfileRepository: UserProfileRepository,
    internal val prirotraClient: PrirotraClient
) : ViewModel() {

    /**
     * Every change replaces the whole immutable state with a copy. Two writers that read the old
     * value at the same moment can overwrite each other's fields, so each update rereads
     * _uiState.value right before copying.
     */
    internal val _uiState = MutableStateFlow(SOSUiState())
    val uiState: StateFlow<SOSUiState> = _uiState.asStateFlow()

    /**
     * The HH:mm local-time stamp is used for every chat entry, transcript line and call notice
     * created on the device.
     */
    internal val timeFmt = DateTimeFormatter.ofPattern("HH:mm")
    private val timeFmtSec = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    /**
     * sosJob covers the countdown plus the first send. retryJob covers the background resend loop.
     * Both are cancelled by cancelCountdown and reset.
     */
    private var sosJob: Job? = null
    private var retryJob: Job? = null

    /**
     * Cached STUN/TURN list and the wall-clock time it was fetched. refreshIceServers compares the
     * two against a 20-minute window.
     */
    private var serverIceServers: List<PeerConnection.IceServer>? = null
    private var iceFetchedAtMs = 0L

    // ── Call / audio relay ────────────────────────────────────────────────────

    private val sampleRate = 8000
    private val channelIn  = AudioFormat.CHANNEL_IN_MONO
    private val channelOut = AudioFormat.CHANNEL_OUT_MONO
    private val encoding   = AudioFormat.ENCODING_PCM_16BIT
    /**
     * At least 1024 bytes, even when the platform reports a smaller or negative minimum. The same
     * size is used for each AudioRecord read and, multiplied by four, for the AudioTrack buffer.
     */
    private val bufferSize = maxOf(
        AudioRecord.getMinBufferSize(sampleRate, channelIn, encoding),
        1024
    )

    private var audioRecordJob: Job? = null
    private var audioPlayJob: Job? = null
    private var ringtone: android.media.Ringtone? = null
    private var ringJob: Job? = null
    private var audioFocusRequest: AudioFocusRequest? = null

    // ── WebRTC P2P ────────────────────────────────────────────────────────────
    internal var webRTCManager: WebRTCManager? = null
    private var usingWebRTC = false          // true when P2P WebRTC connected
    private var webrtcIceTimedOut = false    // ICE timed out — call runs on WebSocket audio
    private var iceTimeoutJob: Job? = null   // timer for ICE timeout fallback
    private var levelJob: Job? = null        // mic-level polling (drives uiState.soundLevel)
    internal var isCallInitiator = false      // true = we createOffer, false = we handleOffer
    internal var pendingRemoteOffer: String? = null      // buffered incoming SDP offer until the call is answered
    /**
     * Each Triple holds candidate, sdpMid and sdpMLineIndex. answerCall drains the list into a new
     * manager, and stopAudio clears it.
     */
    internal val pendingIceCandidates = mutableListOf<Triple<String, String, Int>>()  // buffered ICE until manager ready

    private companion object {
        // After this time startIceTimeoutTimer switches an unconnected call to WebSocket audio.
        const val ICE_TIMEOUT_MS = 20_000L
        const val RING_TIMEOUT_MS = 45_000L    // stop ringing after 45s
    }

    init {
        // Mirrors the socket state into serverConnected for the whole life of the view model.
        // cancelCountdown and reset reread the current value so this flag survives their state
        // wipe.
        viewModelScope.launch {
            prirotraClient.connectionState.collect { state ->
                _uiState.value = _uiState.value.copy(serverConnected = state == ConnectionState.CONNECTED)
            }
        }

        // Single dispatcher for server pushes, run on the main scope for the life of the view
        // model. Every branch only copies state or starts short coroutines, so one slow message
        // does not block the next.
        viewModelScope.launch {
            prirotraClient.messages.collect(ServerMessageCollector(this@SOSViewModel))
        }
    }

    /** Server pushes that ServerMessageCollector leaves to its `else` branch (ban, edits, dispatch). */
    internal fun onServerMessage(msg: ServerMessage) {
        run<Unit> collect@{
            when (msg) {
                is ServerMessage.Chat -> {
                    // The snapshot is taken before the two early returns. The copy below is
                    // built from it, not from a fresh read.
                    val state = _uiState.value
                    // Drop user echoes from the server — already added locally
                    if (msg.fromUser) return@collect
                    if (_uiState.value.sosId == null) return@collect  // nu adăuga mesaje înainte de activare SOS
                    _uiState.value = state.copy(
                        chatHistory = state.chatHistory + ChatEntry(
                            isFromUser = false,
                            text = msg.text,
                            time = msg.time ?: timeFmt.format(java.time.LocalTime.now())
                        )
                    )
                }
                is ServerMessage.OperatorJoined -> {
                    // Rings only for an operator-initiated call that arrives while no call is
                    // in progress. Any stale buffered offer is dropped first, so only an offer
                    // that arrives from now on is applied by answerCall.
                    if (!isCallInitiator && msg.inCall && _uiState.value.callPhase == CallPhase.NONE) {
                        pendingRemoteOffer = null
                        _uiState.value = _uiState.value.copy(callPhase = CallPhase.RINGING, callStartTimeMs = 0L)
                        startRinging()
                    }
                }
                is ServerMessage.OperatorLeft -> {
                    // Any phase other than NONE, whether ringing or connected, is torn down
                    // the same way as a user hang-up, including the call_end message to the
                    // server.
                    if (_uiState.value.callPhase != CallPhase.NONE) endCall()
                }
                is ServerMessage.DispatchArrived -> {
                    // Swap the generic ack for the team info
                    val cur = _uiState.value
                    // Removes every system entry, not just the delivery notice. Earlier call
                    // notices and "Alerta SOS a ajuns la server" disappear, and the dispatch
                    // message is appended in their place.
                    _uiState.value = cur.copy(
                        chatHistory = cur.chatHistory.filter { !it.isSystem } + ChatEntry(
                            isFromUser = false,
                            text = "Am fost notificat ${msg.department.trim()}. Ne vor interveni sau contacta în curând.",
                            time = timeFmt.format(java.time.LocalTime.now())
                        )
                    )
                    SoundFeedback.onOperatorConnected(appContext)
                }
                is ServerMessage.BanStatus -> {
                    // Only a positive status changes the flag here. Unbanning happens through
                    // the Unbanned message.
                    if (msg.banned) _uiState.value = _uiState.value.copy(isBanned = true, bannedReason = msg.reason)
                }
                is ServerMessage.ChatMessage -> onUserMessageFromServer(msg)
                is ServerMessage.ChatUpdate -> {
                    // A null id cannot be matched to any entry, so the update is ignored.
                    // Entries without an id, such as unconfirmed local messages, are never
                    // edited.
                    if (msg.id != null) {
                        val state = _uiState.value
                        _uiState.value = state.copy(
                            chatHistory = state.chatHistory.map { e ->
                                if (e.id == msg.id) e.copy(text = msg.text) else e
                            }
                        )
                    }
                }
                is ServerMessage.MessageDeleted -> {
                    // Every entry carrying this id is removed. Local entries still without an
                    // id are kept.
                    val id = msg.messageId
                    val state = _uiState.value
                    _uiState.value = state.copy(chatHistory = state.chatHistory.filter { it.id != id })
                }
                is ServerMessage.CallOffer -> {
                    // Relay-mode signalling is skipped in the offer, answer and ICE branches.
                    // Only peer-to-peer SDP and candidates reach the WebRTC manager.
                    if (msg.relayMode) return@collect
                    // Accept offer while ringing (outgoing) or before answering (incoming):
                    // pendingRemoteOffer is applied once the call is answered.
                    val phase = _uiState.value.callPhase
                    // Offers arriving once IN_CALL are ignored, so renegotiation is not
                    // supported here.
                    if (phase == CallPhase.RINGING || phase == CallPhase.NONE) {
                        if (isCallInitiator) {
                            // We called the operator — their SDP is our remote answer
                            viewModelScope.launch {
                                webRTCManager?.handleAnswer(msg.sdp)
                                markCallConnected()
                            }
                        } else {
                            // Stored and applied by answerCall, which creates the manager. If
                            // the user rejects or the ring times out, it is cleared without
                            // use.
                            pendingRemoteOffer = msg.sdp
                        }
                    }
                }
                is ServerMessage.CallAnswer -> {
                    if (msg.relayMode) return@collect
                    // As callee, a call_answer carries nothing for this side, so it is
                    // ignored. markCallConnected runs without waiting for handleAnswer to
                    // finish.
                    if (isCallInitiator) {
                        viewModelScope.launch { webRTCManager?.handleAnswer(msg.sdp) }
                        markCallConnected()
                    }
                }
                is ServerMessage.CallIce -> {
                    if (msg.relayMode) return@collect
                    viewModelScope.launch {
                        // Buffer if manager not yet created
                        val mgr = webRTCManager
                        // Candidates that arrive before answerCall builds a manager would
                        // otherwise be lost. The check runs inside the coroutine, so a manager
                        // built in between still receives the candidate directly.
                        if (mgr != null) mgr.addIceCandidate(msg.candidate, msg.sdpMid, msg.sdpMLine)
                        else pendingIceCandidates.add(Triple(msg.candidate, msg.sdpMid, msg.sdpMLine))
                    }
                }
                is ServerMessage.CallReject -> {
                    // The operator declined, so the call is torn down like a hang-up and the
                    // phase returns to NONE.
                    stopAudio()
                    leaveCommunicationMode()
                    _uiState.value = _uiState.value.copy(callPhase = CallPhase.NONE, userCalling = false)
                }
                is ServerMessage.CallEnd -> {
                    // The duration text must be computed before the phase is reset to NONE.
                    // callEndLog only reports a duration while the phase is still IN_CALL.
                    val log = callEndLog()
                    stopAudio()
                    _uiState.value = _uiState.value.copy(callPhase = CallPhase.NONE, userCalling = false)
                    leaveCommunicationMode()
                    notice(log)
                }
                is ServerMessage.Banned -> {
                    // Ban and unban pushes override the flag whatever the SOS phase is.
                    // Unbanning also clears the reason.
                    _uiState.value = _uiState.value.copy(isBanned = true, bannedReason = msg.reason)
                }
                is ServerMessage.Unbanned -> {
                    _uiState.value = _uiState.value.copy(isBanned = false, bannedReason = null)
                }
                else -> {}
            }
        }
    }

    // ── SOS activation ────────────────────────────────────────────────────────

    fun startSOS() {
        // Runs once per flow: a second tap, or the route's effect running again after the send, is ignored.
        if (sosJob != null) return // already started
        // A profile value of 20 becomes 15 and a value of 1 becomes 3.
        sosJob = viewModelScope.launch {
            // Use countdown from user profile, clamped to 3–15s
            var countdown = userProfileRepository.countdownSeconds.first().coerceIn(3, 15)
            // Pre-fetch profile now — will be used to tell server who the user is
            val profile = userProfileRepository.currentProfile()
            // Only the first emergency contact is sent to the server and used as the SMS
            // recipient.
            val ec = profile.emergencyContacts.firstOrNull()
            // Only non-blank fields become keys, so the server never receives empty strings. With
            // just a name and phone set, the result is {"phone":…,"full_name":…}.
            val profileJson = buildJsonObject {
                if (profile.phoneNumber.isNotBlank())     put("phone", profile.phoneNumber)
                if (profile.bloodType.isNotBlank())       put("blood_type", profile.bloodType)
                if (profile.allergies.isNotBlank())       put("allergies", profile.allergies)
                if (profile.medicalConditions.isNotBlank()) put("conditions", profile.medicalConditions)
                if (profile.medications.isNotBlank())     put("medications", profile.medications)
                if (profile.notes.isNotBlank())           put("notes", profile.notes)
                if (profile.dateOfBirth.isNotBlank())     put("date_of_birth", profile.dateOfBirth)
                // The email comes from the signed-in Firebase account, not the stored profile, and
                // is omitted when no one is signed in.
                val authUser = FirebaseAuth.getInstance().currentUser
                authUser?.email?.takeIf { it.isNotBlank() }?.let { put("email", it) }
                if (profile.gender.isNotBlank())      put("gender", profile.gender)
                if (profile.fullName.isNotBlank())        put("full_name", profile.fullName)
                // isNullOrBlank on the safe call is false only when ec exists and the field is
                // non-blank, so the !! cannot throw.
                if (!ec?.name.isNullOrBlank())           put("emergency_name", ec!!.name)
                if (!ec?.phone.isNullOrBlank())          put("emergency_phone", ec!!.phone)
            }.toString()
            SoundFeedback.onSOSTrigger(appContext)
            // emergencyPhone becomes empty when there is no contact. prepareEmergencySms then
            // hands the caller an empty recipient.
            _uiState.value = _uiState.value.copy(
                phase = SOSPhase.PENDING,
                countdownSeconds = countdown,
                userName = profile.fullName,
                userDetails = profileJson,
                emergencyPhone = ec?.phone ?: ""
            )
            // Warm up the location fix while the countdown runs
            launch { SosPrefetcher(this@SOSViewModel).prefetch() }

            // With countdown 5 the screen shows 5, 4, 3, 2, 1 one second apart, so activation
            // starts about five seconds after the tap. Cancelling sosJob interrupts the delay, so
            // no send happens.
            while (countdown > 0) {
                _uiState.value = _uiState.value.copy(countdownSeconds = countdown)
                SoundFeedback.onCountdownTick(appContext, countdown)
                delay(1000L)
                countdown--
            }
            // Countdown finished — activate SOS and connect
            _uiState.value = _uiState.value.copy(phase = SOSPhase.ACTIVE, isConnecting = true, errorMsg = null)
            // This runs inside sosJob. cancelCountdown before the send completes also abandons the
            // send, but not a retry loop that has already started.
            activateSOS()
        }
    }

    /** Retries sendSOS() until it succeeds or the user turns out to be banned. No attempt limit. */
    private fun startSosRetry() {
        // Only one retry loop runs. Restarting discards the previous loop's pending delay.
        retryJob?.cancel()
        retryJob = viewModelScope.launch {
            var attempt = 0
            while (true) {
                // The first three attempts wait 4 s each, and later ones wait 10 s. Attempt four
                // therefore happens about 22 s after the loop starts, then every 10 s.
                delay(if (attempt < 3) 4_000L else 10_000L)
                attempt++
                val profile = userProfileRepository.currentProfile()
                // The profile and description are reread on each attempt, so edits made while
                // retrying go out with the next send.
                val request = sosRepository.sendSOS(profile, _uiState.value.description)
                    .onFailure { err ->
                        if (err is UserBannedException) {
                            _uiState.value = _uiState.value.copy(
                                errorMsg = null,
                                isRetrying = false,
                                isBanned = true,
                                bannedReason = err.reason
                            )
                            return@launch
                        }
                    }.getOrNull()
                // The errorMsg from the first failure stays visible until an attempt succeeds.
                if (request == null) continue
                // No location went with the alert — fetch a fresh fix
                if (!request.hasLocation) viewModelScope.launch { LateLocationDelivery(this@SOSViewModel).deliver() }
                // A blank sosId from the server is stored as null. Chat, images and calls all
                // return early on a null sosId, so those features stay disabled.
                _uiState.value = _uiState.value.copy(
                    errorMsg = null,
                    activeSOS = request,
                    sosId = request.sosId.takeIf { it.isNotBlank() },
                    isRetrying = false,
                    chatHistory = _uiState.value.chatHistory + ChatEntry(
                        isFromUser = false,
                        text = "Alerta SOS a ajuns la server",
                        time = timeFmt.format(java.time.LocalTime.now()),
                        isSystem = true
                    )
                )
                SoundFeedback.onOperatorConnected(appContext)
                // Success ends the loop.
                break
            }
        }
    }

    /** Resolve user location (if available) and provide an emergency SMS draft
     *  to the caller via [onReady] (phone, body). */
    fun prepareEmergencySms(onReady: (recipient: String, body: String) -> Unit) {
        viewModelScope.launch {
            // The location is read fresh each time. When no fix is available the body holds only
            // the help text.
            val loc = sosRepository.getCurrentLocation()
            val locPart = if (loc != null)
                // Locale.US keeps a dot as the decimal separator, so the link works on devices
                // whose locale uses commas. Six decimals give about ten-centimetre precision.
                tr(" Locația mea: ") + "https://maps.google.com/?q=%.6f,%.6f".format(Locale.US, loc.latitude, loc.longitude)
            else ""
            val body = tr("SOS! Am nevoie de ajutor.") + locPart
            // The recipient is read when the location resolves, not when the call was made, and is
            // empty if no contact was stored.
            val recipient = _uiState.value.emergencyPhone
            onReady(recipient, body)
        }
    }

    fun cancelCountdown() {
        retryJob?.cancel()
        retryJob = null
        sosJob?.cancel()
        sosJob = null
        // Everything except connection status returns to defaults, including chat history and
        // sosId. Call audio is not touched here, unlike reset.
        _uiState.value = SOSUiState(serverConnected = prirotraClient.connectionState.value == ConnectionState.CONNECTED)
    }

    private suspend fun activateSOS() {
        // This can run from the countdown or be called again, so the connecting flag and error are
        // reset before each send.
        _uiState.value = _uiState.value.copy(isConnecting = true, errorMsg = null)

        val profile = userProfileRepository.currentProfile()
        // Only this first send reports through the UI directly. Later attempts are made by
        // startSosRetry.
        sosRepository.sendSOS(profile, _uiState.value.description)
            .onSuccess { request ->
                // No location went with the alert — fetch a fresh fix
                if (!request.hasLocation) viewModelScope.launch { LateLocationDelivery(this@SOSViewModel).deliver() }
                _uiState.value = _uiState.value.copy(
                    phase = SOSPhase.ACTIVE,
                    isConnecting = false,
                    activeSOS = request,
                    sosId = request.sosId.takeIf { it.isNotBlank() },
                    errorMsg = null
                )
            }
            .onFailure { error ->
                if (error is UserBannedException) {
                    // Permanent server-side ban — no point retrying
                    _uiState.value = _uiState.value.copy(
                        phase = SOSPhase.ACTIVE,
                        isConnecting = false,
                        errorMsg = null,
                        isBanned = true,
                        bannedReason = error.reason
                    )
                    // Returns from activateSOS itself, so no retry loop is started for a ban.
                    return
                }
                // Send failed — show the error and keep retrying in the background
                _uiState.value = _uiState.value.copy(
                    phase = SOSPhase.ACTIVE,
                    isConnecting = false,
                    errorMsg = error.message ?: "Eroare la trimiterea SOS",
                    isRetrying = true
                )
                // The retry starts only after the first failure. Its first attempt waits 4 s.
                startSosRetry()
            }
    }

    // ── Structured SOS details ────────────────────────────────────────────────

    fun updateDescription(text: String) {
        _uiState.value = _uiState.value.copy(description = text)
    }

    fun appendVoiceText(text: String) {
        val current = _uiState.value.description
        // Dictated fragments are joined with one space. Appending "help" to "fall on trail" gives
        // "fall on trail help".
        _uiState.value = _uiState.value.copy(
            description = if (current.isBlank()) text else "$current $text"
        )
    }

    fun sendDetailsUpdate() {
        val desc = _uiState.value.description
        // A blank draft is never sent, and the draft is left as it is.
        if (desc.isBlank()) return
        val sosId = _uiState.value.sosId
        // The draft is cleared and shown as a sent user message before the network call, without
        // waiting for delivery.
        _uiState.value = _uiState.value.copy(
            description = "",
            chatHistory = _uiState.value.chatHistory + ChatEntry(
                isFromUser = true,
                text = desc,
                time = timeFmt.format(java.time.LocalTime.now())
            )
        )
        SoundFeedback.onMessageSent(appContext)
        // sosId may still be null here, for example while retrying. The repository receives it as
        // it is.
        viewModelScope.launch { sosRepository.updateSOSDetails(desc, sosId) }
    }

    // ── Chat (SOS work chat) ──────────────────────────────────────────────────

    fun sendChatMessage(text: String) {
        // Without a server sosId there is no conversation to post to, so the message is dropped
        // silently.
        val sosId = _uiState.value.sosId ?: return
        if (text.isBlank()) return
        // The optimistic entry has no id. onUserMessageFromServer later attaches the server id by
        // matching the text.
        _uiState.value = _uiState.value.copy(
            chatHistory = _uiState.value.chatHistory + ChatEntry(
                isFromUser = true,
                text = text,
                time = timeFmt.format(java.time.LocalTime.now())
            ),
            description = ""
        )
        SoundFeedback.onMessageSent(appContext)
        viewModelScope.launch { prirotraClient.sendChat(sosId, text) }
    }

    /** Resolve a server-relative path to a fully-qualified URL. */
    fun resolveUrl(path: String?) = prirotraClient.resolveServerUrl(path)

    /** Compress + upload a picked image, then send it in the chat as markdown image. */
    fun sendImage(uri: android.net.Uri) {
        val sosId = _uiState.value.sosId ?: return
        viewModelScope.launch {
            // Decoding and re-encoding run off the main thread. Failures inside compressImage come
            // back as null.
            val bytes = withContext(Dispatchers.IO) { compressImage(uri) }
            if (bytes == null) {
                _uiState.value = _uiState.value.copy(chatHistory = _uiState.value.chatHistory + ChatEntry(false, "Nu am putut citi poza", timeFmt.format(java.time.LocalTime.now()), isSystem = true))
                return@launch
            }
            // A null URL means the upload failed. The image is then only reported locally and
            // never posted to the chat.
            val url = prirotraClient.uploadImage(sosId, bytes)
            if (url == null) {
                _uiState.value = _uiState.value.copy(chatHistory = _uiState.value.chatHistory + ChatEntry(false, "Poza nu s-a trimis", timeFmt.format(java.time.LocalTime.now()), isSystem = true))
                return@launch
            }
            // The chat carries the image as markdown pointing at the uploaded file, so the server
            // sees it as an ordinary text message.
            val text = "![]($url)"
            _uiState.value = _uiState.value.copy(chatHistory = _uiState.value.chatHistory + ChatEntry(true, text, timeFmt.format(java.time.LocalTime.now())))
            SoundFeedback.onMessageSent(appContext)
            prirotraClient.sendChat(sosId, text)
        }
    }

    /** Read, downscale, EXIF-rotate and re-encode a picked photo as JPEG. */
    internal fun compressImage(uri: android.net.Uri): ByteArray? = runCatching {
        val resolver = appContext.contentResolver
        // The first pass reads only the dimensions. The stream is reopened for each pass because a
        // consumed stream cannot be rewound.
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // A 6000x4000 photo goes 1→2→4 and decodes at 1500x1000. If the bounds read fails, the
        // width is negative, the loop never runs and sample stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2400) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            android.graphics.BitmapFactory.decodeStream(it, null, android.graphics.BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        // The orientation is read from a third stream. An unreadable or missing tag leaves the
        // image unrotated.
        val rotation = resolver.openInputStream(uri)?.use { s ->
            val exif = android.media.ExifInterface(s)
            when (exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL)) {
                android.media.ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                android.media.ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                android.media.ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f
        val maxSide = 1280
        // The long side is capped at 1280. The 1500x1000 example is scaled by 1280/1500 to about
        // 1280x853, and smaller images keep their size.
        val scale = if (maxOf(decoded.width, decoded.height) > maxSide) maxSide.toFloat() / maxOf(decoded.width, decoded.height) else 1f
        val bitmap = if (rotation != 0f || scale != 1f) {
            // Scaling is applied before rotation, so the 90° and 270° cases swap width and height
            // after the size limit has been applied.
            val m = Matrix().apply { postScale(scale, scale); postRotate(rotation) }
            android.graphics.Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
        } else decoded
        val out = java.io.ByteArrayOutputStream()
        // JPEG quality 85. Any exception anywhere above makes the whole function return null.
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
        out.toByteArray()
    }.getOrNull()

    fun setVoicePartialText(text: String) {
        _uiState.value = _uiState.value.copy(voicePartialText = text)
    }

    fun showLocation() { _uiState.value = _uiState.value.copy(showLocationSheet = true) }
    fun showSosId() { _uiState.value = _uiState.value.copy(showSosIdSheet = true) }
    fun hideSheets() { _uiState.value = _uiState.value.copy(showLocationSheet = false, showSosIdSheet = false) }

    /** Record one local-mic transcript line, displayed under the call timer. */
    fun addCallTranscriptEntry(side: String, text: String) {
        // Blank lines are skipped and text is trimmed. side is stored as given.
        if (text.isBlank()) return
        _uiState.value = _uiState.value.copy(
            callTranscript = _uiState.value.callTranscript + TranscriptEntry(side, text.trim(), timeFmt.format(java.time.LocalTime.now()))
        )
    }

    /** Fetch STUN/TURN servers from the server; cached for 20 minutes. */
    internal fun refreshIceServers() {
        // A cache younger than 20 minutes is reused. A failed fetch leaves the old list and
        // timestamp unchanged, so the next call tries again.
        if (serverIceServers != null && System.currentTimeMillis() - iceFetchedAtMs < 20 * 60_000L) return
        viewModelScope.launch {
            // The fetch is asynchronous. A caller that reads serverIceServers right after this
            // call sees the previously cached list, which may still be null.
            prirotraClient.fetchIceServers()?.let { serverIceServers = it; iceFetchedAtMs = System.currentTimeMillis() }
        }
    }

    private fun buildWebRTC(): WebRTCManager {
        refreshIceServers()
        // sosId is captured once for this manager. Both callers return early on null, so the empty
        // fallback is not used on those paths.
        val sosId = _uiState.value.sosId ?: ""
        return WebRTCManager(
            appContext,
            { sdp ->
                viewModelScope.launch {
                    prirotraClient.sendJson(buildJsonObject {
                        // The same callback sends either role's SDP. The message type follows the
                        // SDP type, so the initiator sends call_offer and the callee sends
                        // call_answer.
                        put("type", if (sdp.type == SessionDescription.Type.OFFER) "call_offer" else "call_answer")
                        put("sos_id", sosId)
                        put("sdp", sdp.description)
                    })
                }
            },
            { candidate ->
                viewModelScope.launch {
                    prirotraClient.sendJson(buildJsonObject {
                        put("type", "call_ice")
                        put("sos_id", sosId)
                        put("candidate", candidate.sdp)
                        put("sdpMid", candidate.sdpMid)
                        put("sdpMLineIndex", candidate.sdpMLineIndex)
                    })
                }
            },
            {
                // ICE failure starts WebSocket audio only once the call is connected. A failure
                // while still ringing leaves the ICE timeout timer to decide.
                Log.w("SOSViewModel", "WebRTC ICE failed → WebSocket fallback")
                usingWebRTC = false
                if (_uiState.value.callPhase == CallPhase.IN_CALL) startFallbackAudio()
            },
            {
                Log.d("SOSViewModel", "WebRTC P2P connected")
                // Cancelling the timer stops it from starting fallback audio after P2P has already
                // succeeded.
                iceTimeoutJob?.cancel()
                usingWebRTC = true
                viewModelScope.launch { markCallConnected() }
            },
            serverIceServers
        ).also { it.start() }
    }

    /** Falls back to WebSocket audio if P2P has not connected within ICE_TIMEOUT_MS. */
    private fun startIceTimeoutTimer() {
        iceTimeoutJob?.cancel()
        iceTimeoutJob = viewModelScope.launch {
            // Started on both sides of a call. stopAudio and a successful P2P connection both
            // cancel it.
            delay(ICE_TIMEOUT_MS)
            // A call still ringing waits for its answer. Once IN_CALL, a call still waiting for
            // P2P after 20 s is switched over.
            val phase = _uiState.first { it.callPhase != CallPhase.RINGING }.callPhase
            if (!usingWebRTC && phase == CallPhase.IN_CALL) {
                Log.w("SOSViewModel", "WebRTC ICE timeout → WebSocket fallback")
                webrtcIceTimedOut = true
                // The recording loop in startFallbackAudio runs only while the call is IN_CALL.
                markCallConnected()
                startFallbackAudio()
            }
        }
    }

    fun startCall() {
        val sosId = _uiState.value.sosId ?: return
        if (_uiState.value.callPhase != CallPhase.NONE) return
        // Marks this side as the offerer, so incoming CallOffer and CallAnswer SDP are treated as
        // the remote answer.
        isCallInitiator = true
        enterCommunicationMode()
        // userCalling tells an outgoing ring apart from an incoming one. The 45 s auto-reject only
        // applies to incoming calls.
        _uiState.value = _uiState.value.copy(callPhase = CallPhase.RINGING, userCalling = true)
        // Any manager left from an earlier call is disposed before a new one is built for this
        // call.
        webRTCManager?.dispose()
        webRTCManager = buildWebRTC()
        // The SDP offer goes out through the manager's callback. The sendCallOffer call below is a
        // separate server notification that a call was started.
        webRTCManager?.createOffer()
        startIceTimeoutTimer()
        startLevelJob()
        viewModelScope.launch { prirotraClient.sendCallOffer(sosId) }
    }

    fun answerCall() {
        val sosId = _uiState.value.sosId ?: return
        stopRinging()
        isCallInitiator = false
        enterCommunicationMode()
        // An answered call is IN_CALL at once with its start time set, so markCallConnected later
        // does nothing and no "Apel început" notice is added.
        _uiState.value = _uiState.value.copy(callPhase = CallPhase.IN_CALL, callStartTimeMs = System.currentTimeMillis())
        webRTCManager?.dispose()
        webRTCManager = buildWebRTC()
        // The remote offer is applied before the buffered candidates, because WebRTC needs the
        // remote description before it can accept candidates.
        val sdp = pendingRemoteOffer
        if (sdp != null) {
            webRTCManager?.handleOffer(sdp)
            pendingRemoteOffer = null
        }
        // The buffer is drained only here. Candidates that arrive after this go straight to the
        // manager through the CallIce branch.
        for ((c, m, i) in pendingIceCandidates) webRTCManager?.addIceCandidate(c, m, i)
        pendingIceCandidates.clear()
        startIceTimeoutTimer()
        startLevelJob()
        viewModelScope.launch { prirotraClient.sendCallAnswer(sosId) }
    }

    fun rejectCall() {
        val sosId = _uiState.value.sosId ?: return
        stopRinging()
        pendingRemoteOffer = null
        // The phase becomes NONE only after the reject message is sent, so the ringing screen
        // stays until the send completes.
        viewModelScope.launch {
            prirotraClient.sendCallReject(sosId)
            _uiState.value = _uiState.value.copy(callPhase = CallPhase.NONE, callSummary = "")
        }
    }

    fun endCall() {
        val sosId = _uiState.value.sosId ?: return
        // The duration text is taken before the phase and start time are cleared below.
        val log = callEndLog()
        stopAudio()
        leaveCommunicationMode()
        _uiState.value = _uiState.value.copy(
            callPhase = CallPhase.NONE,
            userCalling = false,
            callStartTimeMs = 0L,
            soundLevel = 0f
        )
        // The notice is added only after sendCallEnd returns. A server-side CallEnd instead adds
        // its notice at once.
        viewModelScope.launch {
            prirotraClient.sendCallEnd(sosId)
            _uiState.value = _uiState.value.copy(
                chatHistory = _uiState.value.chatHistory + ChatEntry(
                    isFromUser = false,
                    text = log,
                    time = timeFmt.format(java.time.LocalTime.now()),
                    isSystem = true
                )
            )
        }
    }

    /** Chat notice for a finished call, with its duration when it was connected. */
    internal fun callEndLog(): String {
        val st = _uiState.value
        // Only a connected call with a recorded start time gets a duration. Ringing or rejected
        // calls get the plain text.
        if (st.callPhase == CallPhase.IN_CALL && st.callStartTimeMs > 0L) {
            val secs = ((System.currentTimeMillis() - st.callStartTimeMs) / 1000).toInt()
            // 125 seconds formats as "2:05". Minutes are not wrapped into hours.
            return "Apel încheiat · %d:%02d".format(secs / 60, secs % 60)
        }
        return "Apel încheiat"
    }

    /** Moves a ringing call to IN_CALL once, noting the start in the chat. */
    internal fun markCallConnected() {
        val st = _uiState.value
        // Only a call that is neither NONE nor already IN_CALL moves forward. Repeated triggers
        // from SDP, P2P connect or the timeout therefore add the notice and start time once.
        if (st.callPhase != CallPhase.NONE && st.callPhase != CallPhase.IN_CALL) {
            _uiState.value = _uiState.value.copy(
                chatHistory = _uiState.value.chatHistory + ChatEntry(
                    isFromUser = false,
                    text = "Apel început",
                    time = timeFmt.format(java.time.LocalTime.now()),
                    isSystem = true
                ),
                callPhase = CallPhase.IN_CALL,
                userCalling = false,
                callStartTimeMs = System.currentTimeMillis()
            )
        }
    }

    /** Polls the mic level every 150 ms to drive uiState.soundLevel. */
    private fun startLevelJob() {
        levelJob?.cancel()
        levelJob = viewModelScope.launch {
            // Runs until stopAudio cancels it. While no manager exists, each tick does nothing.
            delay(150)
            while (true) {
                // The level is multiplied by four and capped, so 0.1 shows as 0.4 and anything
                // from 0.25 up shows as full.
                webRTCManager?.pollMicLevel { lvl ->
                    _uiState.value = _uiState.value.copy(soundLevel = (4f * lvl).coerceIn(0f, 1f))
                }
                delay(150)
            }
        }
    }

    /** Handles a user message from the server (from another tab/device or reconnection echo). */
    internal fun onUserMessageFromServer(msg: ServerMessage.ChatMessage) {
        val state = _uiState.value
        var history = state.chatHistory
        var changed = false

        // Pop one pending optimistic placeholder whose text matches → materialize as confirmed.
        val pendingIdx = history.indexOfLast {
            // Only unconfirmed local user messages qualify. indexOfLast means that with two
            // pending "ok" entries, the later one is confirmed first.
            it.isFromUser && !it.isSystem && it.id == null && it.text == msg.text
        }
        if (pendingIdx >= 0) {
            val old = history[pendingIdx]
            history = history.toMutableList().also {
                it[pendingIdx] = old.copy(id = msg.id)
            }
            changed = true
        } else if (msg.id != null && history.none { it.id == msg.id }) {
            // Confirmed messages from elsewhere are appended once per id. An id already in the
            // list, or a blank text, leaves history unchanged.
            if (msg.text.isNotBlank()) {
                // The entry is stored as a non-system user message with the server id. A blank
                // server time falls back to the current local time.
                history = history + ChatEntry(true, msg.text,
                    msg.time.ifBlank { timeFmt.format(java.time.LocalTime.now()) }, false, msg.id)
                changed = true
            }
        }

        if (changed) _uiState.value = state.copy(chatHistory = history)
    }

    /** Adds a local system notice to the chat. */
    fun notice(text: String) {
        _uiState.value = _uiState.value.copy(
            chatHistory = _uiState.value.chatHistory + ChatEntry(
                isFromUser = false,
                text = text,
                time = timeFmt.format(java.time.LocalTime.now()),
                isSystem = true
            )
        )
    }

    /** Tell the server to stop / dismiss this incident (user-initiated). */
    fun stopDispatch() {
        viewModelScope.launch {
            val obj = buildJsonObject { put("type", "dispatch_stop") }
            prirotraClient.sendJson(obj)
        }
    }

    fun deleteMessage(entry: ChatEntry) {
        // The server is asked to delete only the user's own entries that already have an id.
        // Operator and unconfirmed entries are only removed locally.
        entry.id?.let { id ->
            if (entry.isFromUser) viewModelScope.launch {
                val obj = buildJsonObject {
                    put("type", "delete_message")
                    put("message_id", id)
                }
                prirotraClient.sendJson(obj)
            }
        }
        // The match is by reference, so only this exact entry is removed, even if another entry
        // has the same text.
        _uiState.value = _uiState.value.copy(
            chatHistory = _uiState.value.chatHistory.filterNot { it === entry }
        )
    }

    private fun enterCommunicationMode() {
        try {
            val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            // Transient focus is requested for voice communication. The request is kept so
            // leaveCommunicationMode can abandon the same object.
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setWillPauseWhenDucked(false)
                .build()
                .also { am.requestAudioFocus(it) }
            // Communication mode is set before routing because the speaker selection below applies
            // to communication audio.
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            routeToLoudspeaker(am)
        } catch (e: Exception) {
            Log.w("SOSViewModel", "enterCommunicationMode: ${e.message}")
        }
    }

    /** Route call audio to loudspeaker unless a wired headset or BT headset is connected. */
    @Suppress("DEPRECATION")
    private fun routeToLoudspeaker(am: AudioManager) {
        try {
            // Any of these outputs counts as a headset. Audio then keeps the platform's default
            // route and volume.
            val hasHeadset = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            }
            if (hasHeadset) return
            // From Android 12, routing goes through the communication-device API. Older versions
            // use the deprecated speakerphone flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let { am.setCommunicationDevice(it) }
            } else {
                am.isSpeakerphoneOn = true
            }
            // Max STREAM_VOICE_CALL for call loudness
            val max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            // The voice-call stream is set to its maximum without showing UI. This happens only
            // when no headset is present.
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0)
        } catch (e: Exception) {
            Log.w("SOSViewModel", "routeToLoudspeaker: ${e.message}")
        }
    }

    internal fun leaveCommunicationMode() {
        try {
            val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Focus is abandoned only if enterCommunicationMode stored a request. Routing and mode
            // are reset in every case.
            audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
            audioFocusRequest = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = false
            }
            // Normal mode is restored last, after routing has been cleared.
            am.mode = AudioManager.MODE_NORMAL
        } catch (e: Exception) {
            Log.w("SOSViewModel", "leaveCommunicationMode: ${e.message}")
        }
    }

    private fun startFallbackAudio() {
        // The ICE-failure callback and the ICE timeout can both call this. Checking the recorder
        // job keeps a second pair of jobs from starting.
        if (audioRecordJob?.isActive == true) return   // already running
        Log.d("SOSViewModel", "Starting WebSocket fallback audio")
        // Recording runs on the IO dispatcher and stops by itself once the phase leaves IN_CALL.
        // finally releases the recorder even when the job is cancelled.
        audioRecordJob = viewModelScope.launch(Dispatchers.IO) {
            val recorder = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                sampleRate, channelIn, encoding, bufferSize
            )
            recorder.startRecording()
            val buf = ByteArray(bufferSize)
            try {
                while (_uiState.value.callPhase == CallPhase.IN_CALL) {
                    val n = recorder.read(buf, 0, buf.size)
                    // Only the bytes actually read are sent, none while muted. A short read of 320
                    // bytes sends a 320-byte frame, not the whole buffer.
                    if (n > 0 && !_uiState.value.isMuted) prirotraClient.sendAudioFrame(buf.copyOf(n))
                }
            } finally { recorder.stop(); recorder.release() }
        }
        // Playback runs until the job is cancelled, which only stopAudio does. It plays whatever
        // frames the client emits, in arrival order.
        audioPlayJob = viewModelScope.launch(Dispatchers.IO) {
            val track = AudioTrack.Builder()
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(sampleRate).setChannelMask(channelOut).setEncoding(encoding).build())
                .setBufferSizeInBytes(bufferSize * 4)
                .setTransferMode(AudioTrack.MODE_STREAM).build()
            track.play()
            try {
                prirotraClient.audioFrames.collect { track.write(it, 0, it.size) }
            } finally { track.stop(); track.release() }
        }
    }

    /**
     * Android 12 and later reach the vibrator through VibratorManager. Older versions use the
     * deprecated direct service.
     */
    private fun vibrator(): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            (appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        else @Suppress("DEPRECATION") appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    internal fun startRinging() {
        // Clearing any previous ring first keeps a single ringtone, vibration and timeout at a
        // time.
        stopRinging()
        // Ringtone and vibration are wrapped separately, so a missing ringtone does not stop the
        // vibration.
        runCatching {
            val uri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE)
            ringtone = android.media.RingtoneManager.getRingtone(appContext, uri)?.apply {
                audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                isLooping = true
                play()
            }
        }
        runCatching {
            // The pattern has no delay, 700 ms on and 600 ms off. Repeat index 0 loops it until
            // cancelled.
            vibrator().vibrate(VibrationEffect.createWaveform(longArrayOf(0, 700, 600), 0))
        }
        // Reject the call if it is still ringing unanswered after RING_TIMEOUT_MS
        ringJob = viewModelScope.launch {
            delay(RING_TIMEOUT_MS)
            // Only an incoming call still ringing after 45 s is rejected. An outgoing ring, marked
            // by userCalling, keeps going.
            if (_uiState.value.callPhase == CallPhase.RINGING && !_uiState.value.userCalling) rejectCall()
        }
    }

    internal fun stopRinging() {
        // The timer is cancelled first, so it cannot reject a call that was just answered.
        ringJob?.cancel(); ringJob = null
        runCatching { ringtone?.stop() }
        ringtone = null
        runCatching { vibrator().cancel() }
    }

    internal fun stopAudio() {
        // Resets all call-side state, mute included, so the next startCall or answerCall begins
        // clean. Audio routing and focus are left to leaveCommunicationMode.
        stopRinging()
        levelJob?.cancel(); levelJob = null
        iceTimeoutJob?.cancel(); iceTimeoutJob = null
        webRTCManager?.dispose(); webRTCManager = null
        usingWebRTC = false
        webrtcIceTimedOut = false
        isCallInitiator = false
        // Dropping buffered signalling keeps stale SDP or candidates from reaching the next call's
        // manager.
        pendingRemoteOffer = null; pendingIceCandidates.clear()
        audioRecordJob?.cancel(); audioPlayJob?.cancel()
        audioRecordJob = null; audioPlayJob = null
        // The next call starts with its microphone on, as its new manager does.
        _uiState.value = _uiState.value.copy(isMuted = false)
    }

    fun toggleMute() {
        val newMuted = !_uiState.value.isMuted
        _uiState.value = _uiState.value.copy(isMuted = newMuted)
        // The fallback audio reads the flag; a WebRTC manager also mutes its track.
        webRTCManager?.setMicEnabled(!newMuted)
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    fun reset() {
        // Unlike cancelCountdown, this also tears down any call and restores normal audio mode
        // before wiping the state.
        retryJob?.cancel(); retryJob = null
        sosJob?.cancel()
        stopAudio()
        leaveCommunicationMode()
        _uiState.value = SOSUiState(serverConnected = prirotraClient.connectionState.value == ConnectionState.CONNECTED)
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is cancelled by the framework after this. The explicit cleanup releases
        // the WebRTC manager, ringtone, vibration and audio routing, which coroutine cancellation
        // does not cover.
        sosJob?.cancel()
        stopAudio()
        leaveCommunicationMode()
        webRTCManager?.dispose()
        webRTCManager = null
    }
}
