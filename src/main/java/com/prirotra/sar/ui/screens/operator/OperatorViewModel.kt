/*
 * Drives the operator screen by turning the server connection's status and JSON frames into one
 * immutable OperatorUiState, and operator actions into JSON messages sent back through
 * OperatorClient. Incoming frames pass through handleMessage, which edits the chat list, the
 * per-chat message cache and the call phase, always through _uiState.update so each edit applies
 * to the latest state. Calls move through OpCallPhase NONE, RINGING_OUT or RINGING_IN, then
 * IN_CALL, with at most one WebRTCManager alive, and teardownCall resets phase, manager and audio
 * mode together. While connected, a background loop also pulls user photo links every 30 seconds.
 */
package com.prirotra.sar.ui.screens.operator

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prirotra.sar.call.WebRTCManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.webrtc.SessionDescription

// ── ViewModel ─────────────────────────────────────────────────────────────────

@HiltViewModel
class OperatorViewModel @Inject constructor(
    @ApplicationContext private val ctx: Context,
) : ViewModel() {

    companion object { private const val TAG = "OperatorVM" }

    /**
     * Single connection owned by this view model; its state and messages flows are collected in
     * init, and it is closed in disconnect and onCleared.
     */
    private val client = OperatorClient()

    private val _uiState = MutableStateFlow(OperatorUiState())
    val uiState: StateFlow<OperatorUiState> = _uiState.asStateFlow()

    /**
     * Built when a call starts or is answered, and set back to null by teardownCall.
     */
    private var webRTC: WebRTCManager? = null
    /**
     * SDP of an offer that arrived while ringing in, held until answerCall applies it or
     * rejectCall or teardownCall drops it.
     */
    private var pendingOffer: String? = null
    /**
     * ICE candidates as (candidate, sdpMid, sdpMLineIndex) that arrived before a call manager
     * existed; answerCall replays them in arrival order after the pending offer.
     */
    private val pendingIce = mutableListOf<Triple<String, String, Int>>()

    /**
     * Kept so leaveAudioMode can abandon the same focus request that enterAudioMode made.
     */
    private var audioFocusReq: AudioFocusRequest? = null

    init {
        viewModelScope.launch {
            client.state.collect { st ->
                _uiState.update { it.copy(
                    connected = (st == OpConnState.CONNECTED),
                    connecting = (st == OpConnState.CONNECTING),
                ) }
                // CONNECTED restarts the photo loop, CONNECTING leaves it as it is, and any other
                // state stops it.
                if (st == OpConnState.CONNECTED) startPhotoRefresh()
                else if (st != OpConnState.CONNECTING) photosJob?.cancel()
            }
        }
        viewModelScope.launch {
            // Each raw frame is handled fully before the next is taken, since handleMessage does
            // not suspend and collect waits for it to return.
            client.messages.collect { raw -> handleMessage(raw) }
        }
    }

    // ── Connection ────────────────────────────────────────────────────────────

    fun connect(serverUrl: String, operatorName: String) {
        // The server URL is stored before connecting because fetchUserPhotos derives its HTTP base
        // from it.
        _uiState.update { it.copy(operatorName = operatorName, serverUrl = serverUrl) }
        client.connect(serverUrl, operatorName)
    }

    private var photosJob: Job? = null
    private fun startPhotoRefresh() {
        // Cancelling first keeps at most one refresh loop alive when CONNECTED is reported again.
        photosJob?.cancel()
        photosJob = viewModelScope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher because fetchUserPhotos blocks on HttpURLConnection; the
            // first fetch is immediate and later ones follow every 30 seconds until cancelled.
            while (isActive) { fetchUserPhotos(); delay(30_000) }
        }
    }
    private fun fetchUserPhotos() {
        val base = _uiState.value.serverUrl.trim().trimEnd('/')
            .replace(Regex("^wss://"), "https://").replace(Regex("^ws://"), "http://")
        // Nothing is fetched before a server URL is set, such as right after disconnect resets
        // state.
        if (base.isBlank()) return
        try {
            val url = URL("$base/api/user-photos")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000; readTimeout = 8000
            }
            // The connection is closed even when reading fails; an HTTP error status makes
            // inputStream throw, which lands in the catch below.
            val txt = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            val obj = Json.parseToJsonElement(txt).jsonObject
            // A response without a photos object leaves userPhotos unchanged.
            val photos = obj["photos"]?.jsonObject ?: return
            val map = photos.entries.mapNotNull { (k, v) ->
                val rel = v.jsonPrimitive.contentOrNull ?: return@mapNotNull null
                k.lowercase() to "$base$rel"
            }.toMap()
            // The map is replaced whole, so users absent from the latest response lose their photo
            // link.
            _uiState.update { it.copy(userPhotos = map) }
        } catch (e: Exception) {
            // Network and parse failures are only logged; the loop tries again on its next pass.
            Log.w(TAG, "user pictures not read: ${e.message}")
        }
    }

    /**
     * The loop stops first, teardownCall releases the call and audio, and only then is the whole
     * state replaced, which also clears operatorName and serverUrl.
     */
    fun disconnect() {
        photosJob?.cancel()
        teardownCall()
        client.disconnect()
        // Reset state
        _uiState.value = OperatorUiState()
    }

    // ── Incoming WS message handler ───────────────────────────────────────────

    private fun handleMessage(raw: String) {
        try {
            val obj = Json.parseToJsonElement(raw).jsonObject
            // Frames without a string type and frames of unknown type are ignored; a parse error
            // in any branch is logged by the catch and the frame is dropped.
            val type = obj["type"]?.jsonPrimitive?.contentOrNull ?: return

            when (type) {
                "chats_init" -> {
                    val arr = obj["chats"]?.jsonArray
                    // A missing chats array yields an empty list, replacing whatever was shown
                    // before.
                    val chats = arr?.mapNotNull { parseChat(it.jsonObject) } ?: emptyList()
                    _uiState.update { it.copy(chats = chats.sortedWith(chatComparator)) }
                }
                "chat_new" -> {
                    val chat = parseChat(obj["chat"]?.jsonObject ?: return)
                    _uiState.update { st ->
                        // Remove if already present, then add fresh
                        val updated = st.chats.filter { it.sosId != chat.sosId } + chat
                        st.copy(chats = updated.sortedWith(chatComparator))
                    }
                }
                "chat_updated" -> {
                    val chat = parseChat(obj["chat"]?.jsonObject ?: return)
                    // Unlike chat_new, an update for a sosId not in the list is ignored.
                    _uiState.update { st ->
                        val updated = st.chats.map { if (it.sosId == chat.sosId) chat else it }
                        st.copy(chats = updated.sortedWith(chatComparator))
                    }
                }
                "chat_deleted" -> {
                    val sid = obj["sos_id"]?.jsonPrimitive?.contentOrNull ?: return
                    // Deleting a chat also drops its cached messages, so loadMessages for that
                    // sosId would fetch again.
                    _uiState.update { st ->
                        st.copy(
                            chats = st.chats.filter { it.sosId != sid },
                            messagesByChat = st.messagesByChat - sid,
                        )
                    }
                }
                "user_exited" -> {
                    val sid = obj["sos_id"]?.jsonPrimitive?.contentOrNull ?: return
                    val newChat = obj["chat"]?.jsonObject
                    // With a full chat object the entry is replaced as in chat_updated; without
                    // one only userActive is cleared on the matching chat.
                    if (newChat != null) {
                        val chat = parseChat(newChat)
                        _uiState.update { st ->
                            val updated = st.chats.map { if (it.sosId == chat.sosId) chat else it }
                            st.copy(chats = updated.sortedWith(chatComparator))
                        }
                    } else {
                        _uiState.update { st ->
                            st.copy(chats = st.chats.map {
                                if (it.sosId == sid) it.copy(userActive = false) else it
                            })
                        }
                    }
                }
                "message" -> {
                    val sid = obj["sos_id"]?.jsonPrimitive?.contentOrNull ?: return
                    val msgObj = obj["message"]?.jsonObject ?: return
                    val msg = parseMessage(msgObj)
                    appendMessage(sid, msg)
                }
                "message_deleted" -> {
                    val sid = obj["sos_id"]?.jsonPrimitive?.contentOrNull ?: return
                    // message_id is read as text and then parsed, so both 5 and "5" match a
                    // message whose id is 5.
                    val mid = obj["message_id"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: return
                    _uiState.update { st ->
                        val msgs = st.messagesByChat[sid]?.filter { it.id != mid } ?: return@update st
                        st.copy(messagesByChat = st.messagesByChat + (sid to msgs))
                    }
                }
                "webrtc_offer" -> {
                    val sid = obj["sos_id"]?.jsonPrimitive?.contentOrNull ?: return
                    val sdp = obj["sdp"]?.jsonPrimitive?.contentOrNull ?: return
                    onIncomingOffer(sid, sdp)
                }
                "webrtc_answer" -> {
                    val sdp = obj["sdp"]?.jsonPrimitive?.contentOrNull ?: return
                    // An answer that arrives while no call manager exists is ignored.
                    viewModelScope.launch { webRTC?.handleAnswer(sdp) }
                }
                "webrtc_ice" -> {
                    val cand = obj["candidate"]?.jsonPrimitive?.contentOrNull ?: return
                    // A missing sdpMid defaults to an empty string and a missing sdpMLineIndex to
                    // 0.
                    val sdpMid = obj["sdpMid"]?.jsonPrimitive?.contentOrNull ?: ""
                    val li = obj["sdpMLineIndex"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
                    // Candidates arriving while ringing in, before answerCall builds the manager,
                    // are buffered.
                    if (webRTC != null) webRTC?.addIceCandidate(cand, sdpMid, li)
                    else pendingIce.add(Triple(cand, sdpMid, li))
                }
                "webrtc_bye" -> teardownCall()
            }
        } catch (e: Exception) {
            Log.w(TAG, "handleMessage: ${e.message}")
        }
    }

    /**
     * Ranks chats by status, open 2, claimed 1, anything else 0, then by lastMessageAt or else
     * createdAt, newest first; an open chat active at 100 sorts before an open chat at 50, and
     * both before any claimed chat.
     */
    private val chatComparator = compareByDescending<OpChat> {
        when (it.status) { "open" -> 2; "claimed" -> 1; else -> 0 }
    }.thenByDescending { it.lastMessageAt ?: it.createdAt }

    /**
     * Appends to the chat's cached list, or to a new one while its history is being fetched, for
     * loadMessages to merge; a chat with neither keeps no list, so a later loadMessages still
     * fetches it. The chat's preview text, time and position change in the same state update.
     */
    private fun appendMessage(sosId: String, msg: OpMessage) {
        _uiState.update { st ->
            val cached = st.messagesByChat[sosId]
            val byChat = if (cached == null && sosId !in st.loadingMessages) st.messagesByChat
                         else st.messagesByChat + (sosId to (cached ?: emptyList()) + msg)
            // Update chat list preview
            val chats = st.chats.map {
                if (it.sosId == sosId) it.copy(lastMessage = msg.text, lastMessageAt = msg.createdAt)
                else it
            }.sortedWith(chatComparator)
            st.copy(messagesByChat = byChat, chats = chats)
        }
    }

    // ── Message loading ───────────────────────────────────────────────────────

    fun loadMessages(sosId: String) {
        // Skips chats already cached or already being fetched, so repeated calls while a fetch
        // runs start only one request.
        if (_uiState.value.messagesByChat.containsKey(sosId)) return
        if (_uiState.value.loadingMessages.contains(sosId)) return
        _uiState.update { it.copy(loadingMessages = it.loadingMessages + sosId) }
        viewModelScope.launch {
            val msgs = client.fetchMessages(sosId)
            // Messages stored for this chat while the fetch ran, for example by an incoming
            // message, follow the fetched history unless it holds them already; the loading mark
            // is cleared either way.
            _uiState.update { st ->
                val live = st.messagesByChat[sosId].orEmpty().filter { m -> msgs.none { it.id == m.id } }
                st.copy(
                    messagesByChat = st.messagesByChat + (sosId to msgs + live),
                    loadingMessages = st.loadingMessages - sosId,
                )
            }
        }
    }

    // ── Chat actions ──────────────────────────────────────────────────────────

    fun claimChat(sosId: String) {
        // Only sends the request; local chat entries change only through the handlers in
        // handleMessage.
        client.send(buildJsonObject { put("type", "claim"); put("sos_id", sosId) })
    }

    fun releaseChat(sosId: String) {
        client.send(buildJsonObject { put("type", "release"); put("sos_id", sosId) })
    }

    fun sendMessage(sosId: String, text: String) {
        // Blank text is neither sent nor shown locally.
        if (text.isBlank()) return
        client.send(buildJsonObject {
            put("type", "message"); put("sos_id", sosId); put("text", text)
        })
        // Optimistic local append
        // The local copy uses the current time in milliseconds for both id and createdAt, with the
        // id cut to an Int, and the operator's own name as sender.
        val opMsg = OpMessage(
            id = System.currentTimeMillis().toInt(),
            senderKind = "operator",
            senderName = _uiState.value.operatorName,
            text = text,
            createdAt = System.currentTimeMillis(),
        )
        appendMessage(sosId, opMsg)
    }

    // ── WebRTC / Audio call ───────────────────────────────────────────────────

    fun startCall(sosId: String) {
        // A call can start only from NONE, so a ringing or active call blocks a second one.
        if (_uiState.value.callPhase != OpCallPhase.NONE) return
        _uiState.update { it.copy(callPhase = OpCallPhase.RINGING_OUT, callSosId = sosId) }
        enterAudioMode()
        // Any earlier manager is disposed before the new one replaces it.
        webRTC?.dispose()
        webRTC = buildWebRTC(sosId)
        webRTC?.createOffer()
        // This signal carries no sdp field; the offer SDP goes out separately through onSdp in
        // buildWebRTC.
        client.send(buildJsonObject { put("type", "webrtc_offer"); put("sos_id", sosId) })
    }

    private fun onIncomingOffer(sosId: String, sdp: String) {
        // Another user's offer while a call rings or runs is refused, so the live call keeps its
        // phase.
        val busyWith = _uiState.value.let { if (it.callPhase == OpCallPhase.NONE) null else it.callSosId ?: it.incomingCallSosId }
        if (busyWith != null && busyWith != sosId) {
            client.send(buildJsonObject { put("type", "webrtc_bye"); put("sos_id", sosId) })
            return
        }
        // The offer is kept until the operator answers via "answerCall".
        _uiState.update { st ->
            val name = st.chats.firstOrNull { it.sosId == sosId }?.username ?: sosId
            st.copy(
                callPhase = OpCallPhase.RINGING_IN,
                incomingCallerName = name,
                incomingCallSosId = sosId,
            )
        }
        pendingOffer = sdp
    }

    fun answerCall() {
        val sosId = _uiState.value.incomingCallSosId
        // Does nothing unless an offer is ringing in.
        if (sosId.isBlank()) return
        enterAudioMode()
        // The phase becomes IN_CALL and the start time is set here, before the connection is up;
        // onConnected leaves this phase alone.
        _uiState.update { it.copy(callPhase = OpCallPhase.IN_CALL, callSosId = sosId, callStartedAt = System.currentTimeMillis()) }
        webRTC?.dispose()
        webRTC = buildWebRTC(sosId)
        // The pending offer is applied before the buffered candidates are replayed, and each is
        // cleared so it is used once.
        pendingOffer?.let { webRTC?.handleOffer(it); pendingOffer = null }
        pendingIce.forEach { (c, m, i) -> webRTC?.addIceCandidate(c, m, i) }
        pendingIce.clear()
        // This signal has no sdp; the answer SDP is sent separately through onSdp.
        client.send(buildJsonObject { put("type", "webrtc_answer"); put("sos_id", sosId) })
    }

    fun rejectCall() {
        val sosId = _uiState.value.incomingCallSosId
        if (sosId.isBlank()) return
        // Unlike endCall, this skips teardownCall and clears only the ringing fields, the pending
        // offer and the buffered candidates.
        pendingOffer = null
        pendingIce.clear()
        client.send(buildJsonObject { put("type", "webrtc_bye"); put("sos_id", sosId) })
        _uiState.update { it.copy(callPhase = OpCallPhase.NONE, incomingCallSosId = "", incomingCallerName = "") }
    }

    fun endCall() {
        // Without a callSosId, as when no call was started or answered, nothing is sent or torn
        // down.
        val sosId = _uiState.value.callSosId ?: return
        client.send(buildJsonObject { put("type", "webrtc_bye"); put("sos_id", sosId) })
        teardownCall()
    }

    fun toggleMute() {
        val muted = !_uiState.value.isMuted
        _uiState.update { it.copy(isMuted = muted) }
        // The mic is enabled exactly when not muted; with no manager only the flag flips, and
        // teardownCall resets it to false.
        webRTC?.setMicEnabled(!muted)
    }

    private fun teardownCall() {
        // Used for local hangup, the peer's webrtc_bye, disconnect and onCleared; with no call
        // active it only resets the fields and the audio mode.
        webRTC?.dispose()
        webRTC = null
        pendingOffer = null
        pendingIce.clear()
        leaveAudioMode()
        _uiState.update {
            it.copy(
                callPhase = OpCallPhase.NONE,
                callSosId = null,
                isMuted = false,
                callStartedAt = 0L,
                incomingCallerName = "",
                incomingCallSosId = "",
            )
        }
    }

    /**
     * Each manager captures the sosId it was built for, so every SDP and ICE signal it emits is
     * tagged with that chat; start runs before the manager is returned.
     */
    private fun buildWebRTC(sosId: String) = WebRTCManager(
        context = ctx,
        onSdp = { sdp ->
            viewModelScope.launch {
                client.send(buildJsonObject {
                    // Only offers and answers are forwarded; any other description type exits
                    // through return@launch and nothing is sent.
                    when (sdp.type) {
                        SessionDescription.Type.OFFER -> put("type", "webrtc_offer")
                        SessionDescription.Type.ANSWER -> put("type", "webrtc_answer")
                        else -> return@launch
                    }
                    put("sos_id", sosId)
                    put("sdp", sdp.description)
                })
            }
        },
        onIce = { iceCandidate ->
            viewModelScope.launch {
                client.send(buildJsonObject {
                    put("type", "webrtc_ice"); put("sos_id", sosId)
                    put("candidate", iceCandidate.sdp)
                    put("sdpMid", iceCandidate.sdpMid ?: "")
                    put("sdpMLineIndex", iceCandidate.sdpMLineIndex)
                })
            }
        },
        onConnectionFailed = { Log.w(TAG, "ICE failed") },
        onConnected = {
            _uiState.update { st ->
                if (st.callPhase == OpCallPhase.RINGING_OUT)
                    // Only an outgoing call moves to IN_CALL here and gets its start time; an
                    // answered call already received both in answerCall.
                    st.copy(callPhase = OpCallPhase.IN_CALL, callStartedAt = System.currentTimeMillis())
                else st
            }
        },
    ).also { it.start() }

    // ── Audio mode ────────────────────────────────────────────────────────────

    private fun enterAudioMode() {
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            // Transient focus with voice-communication attributes is requested, then the mode
            // switches to in-communication; failures are only logged, so the call setup goes on
            // without them.
            audioFocusReq = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs).build()
            am.requestAudioFocus(audioFocusReq!!)
            am.mode = AudioManager.MODE_IN_COMMUNICATION
        } catch (e: Exception) { Log.w(TAG, "enterAudioMode: ${e.message}") }
    }

    private fun leaveAudioMode() {
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Abandons the exact request stored by enterAudioMode, then returns the mode to
            // normal.
            audioFocusReq?.let { am.abandonAudioFocusRequest(it) }
            audioFocusReq = null
            am.mode = AudioManager.MODE_NORMAL
        } catch (e: Exception) { Log.w(TAG, "leaveAudioMode: ${e.message}") }
    }

    // ── Parsing helpers ───────────────────────────────────────────────────────

    private fun parseChat(o: JsonObject): OpChat {
        // The ami_signals object supplies the ai fields; without it the text fields are null and
        // both flags false.
        val sig = o["ami_signals"]?.jsonObject
        // Missing fields get defaults: sosId "", username "?", status "open"; userActive is true
        // when its key is absent but false when present and not a strict boolean. Times come in
        // seconds and are stored in milliseconds, but createdAt drops the fraction before scaling
        // while lastMessageAt keeps it: 1700000000.75 gives 1700000000000 and 1700000000750.
        return OpChat(
            sosId        = o["sos_id"]?.jsonPrimitive?.contentOrNull ?: "",
            username     = o["username"]?.jsonPrimitive?.contentOrNull ?: "?",
            operatorName = o["operator_name"]?.jsonPrimitive?.contentOrNull,
            status       = o["status"]?.jsonPrimitive?.contentOrNull ?: "open",
            userActive   = if (o.containsKey("user_active")) o["user_active"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false else true,
            createdAt    = (o["created_at"]?.jsonPrimitive?.doubleOrNull ?: 0.0).toLong().let { if (it > 0) it * 1000 else 0L },
            lastMessage  = o["last_message"]?.jsonPrimitive?.contentOrNull,
            lastMessageAt= o["last_message_at"]?.jsonPrimitive?.doubleOrNull?.let { (it * 1000).toLong() },
            lat          = o["lat"]?.jsonPrimitive?.doubleOrNull,
            lon          = o["lon"]?.jsonPrimitive?.doubleOrNull,
            userProfile  = o["user_profile"]?.jsonPrimitive?.contentOrNull,
            amiPriority  = sig?.get("prioritate")?.jsonPrimitive?.contentOrNull,
            amiApel      = sig?.get("apel")?.jsonPrimitive?.contentOrNull,
            amiSummary   = sig?.get("rezumat_operator")?.jsonPrimitive?.contentOrNull,
            amiNotify    = sig?.get("notifica_operator")?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false,
            dronaTrimisa = sig?.get("drona_trimisa")?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false,
        )
    }

    /**
     * Message times are scaled from seconds to milliseconds with the fraction kept; a missing id
     * becomes 0 and a missing sender kind becomes "system".
     */
    private fun parseMessage(o: JsonObject): OpMessage = OpMessage(
        id          = o["id"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0,
        senderKind  = o["sender_kind"]?.jsonPrimitive?.contentOrNull ?: "system",
        senderName  = o["sender_name"]?.jsonPrimitive?.contentOrNull,
        text        = o["text"]?.jsonPrimitive?.contentOrNull ?: "",
        createdAt   = (o["created_at"]?.jsonPrimitive?.doubleOrNull ?: 0.0).let { (it * 1000).toLong() },
    )

    override fun onCleared() {
        super.onCleared()
        // The call and audio focus are released before the connection closes when the view model
        // is destroyed.
        teardownCall()
        client.disconnect()
    }
}
