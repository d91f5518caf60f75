/*
 * Wraps the Android SpeechRecognizer in two listening modes, a wake-word loop and message
 * dictation with auto-send, and publishes state, live transcript, mic level and command events as
 * flows. startRecognizer builds a fresh recognizer for every utterance, so only one exists at a
 * time, and all of them share one listener. That listener lowercases the best result and matches
 * it against the phrase lists by substring containment, then emits on the matching flow. Restarts
 * are posted on a main-looper Handler and depend on continuousMode for the wake-word loop and on
 * voiceChatMode and keyboardActive for dictation. destroyRecognizer clears every pending post, so
 * any new start or stopListening cancels queued retries.
 */
package com.prirotra.sar.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import com.prirotra.sar.ui.i18n.Lang
import com.prirotra.sar.ui.i18n.tr
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class VoiceRecognitionManager(private val context: Context) {

    /**
     * Every list below is checked with String.contains on lowercased text, so a phrase also
     * matches inside a longer word or sentence. List order matters only where firstOrNull or a
     * loop picks the first hit.
     */
    companion object {
        private const val TAG = "VoiceRecognition"

        // Voice chat trigger keywords (RO + EN) — live detection mode
        val TRIGGER_KEYWORDS = listOf(
            // RO EXCLUSIVE COMMANDS
            "hello prirotra", "hey prirotra", "hello sky", "bună prirotra", "buna prirotra", "salut prirotra", "alo prirotra", "prirotra", "sky", "detalii", "situatia", "situația", "ajutor", "detaliile", "uite detalii", "am nevoie", "vreau sa trimit", "vreau să trimit", "scrie mesaj", "vorbesc", "ascultă", "asculta", "înregistrează", "inregistreaza", "notează", "noteaza", "mesaj sos", "sos mesaj", "hey sky",
            // EN EXCLUSIVE COMMANDS
            "i need help", "help me", "i want to send", "write a message", "the situation"
        )

        // Send keywords — when detected alongside message content, auto-send in voice chat
        val SEND_KEYWORDS = listOf(
            // RO EXCLUSIVE SEND
            "trimite mesajul sos", "trimite mesajul", "trimite detaliul", "trimite mesaj", "trimite detalii", "trimite acum", "trimite sos", "send message", "trimite", "trimite-l", "gata trimite", "gata de trimis", "expediază", "expediaza", "trimis", "confirmă", "confirma", "da trimite", "da, trimite", "ok trimite", "ok, trimite", "hai trimite",
            // EN EXCLUSIVE SEND
            "send it", "send now", "send the message", "send details", "send sos", "go ahead and send"
        )

        // === Primary Feature Keywords (always available) ===
        val LOCATION_KEYWORDS = listOf(
            "locatia mea", "locația mea", "unde sunt", "unde ma aflu", "unde mă aflu",
            "care e locatia", "care e locația", "ce coordonate", "coordonatele mele",
            "arata locatia", "arată locația", "locatie", "locația",
            "spune locatia", "spune locația", "gps ul meu", "gps-ul meu",
            "pozitia mea", "poziția mea", "unde ma gasesc", "unde mă găsesc",
            "ce adresa am", "ce adresă am", "adresa mea", "pe ce strada sunt",
            "pe ce stradă sunt",
            "my location", "where am i", "what is my location",
            "show my location", "my coordinates", "my gps"
        )

        /**
         * Checked in dictation only, together with LOCATION_KEYWORDS. One utterance can raise both
         * triggers, and either one stops the plain text from being sent.
         */
        val SOS_ID_KEYWORDS = listOf(
            "id-ul sos", "id-ul meu", "care este id", "care e id",
            "numarul sos", "numărul sos", "id sos", "ce id am", "ce id",
            "codul meu", "codul sos", "care e codul", "care este codul",
            "numarul meu", "numărul meu", "spune id", "spune codul",
            "identificatorul meu", "identificatorul sos",
            "my sos id", "what is my id", "what's my id", "my id", "my code", "tell me the id"
        )
        
        // Answer-call keywords (RO + EN)
        val ANSWER_CALL_KEYWORDS = listOf(
            "răspunde la apel", "raspunde la apel", "răspunde apel", "raspunde apel", "acceptă apelul", "accepta apelul", "răspunde", "raspunde",
            "answer call", "da raspunde", "da răspunde", "preia apelul", "acceptă", "accepta", "answer the call", "pick up", "accept the call", "accept call"
        )

        // Stop-voice-chat keywords (RO + EN)
        val STOP_VOICE_CHAT_KEYWORDS = listOf(
            "oprește microfonul", "opreste microfonul", "oprește vocea", "opreste vocea", "stop voce", "stop microfon", "dezactivează microfonul", "dezactiveaza microfonul", "închide microfonul", "inchide microfonul", "gata cu vocea", "nu mai asculta", "pauza voce",
            "stop listening", "stop the microphone", "turn off the microphone", "mute the microphone", "stop voice"
        )
    }

    /**
     * Moves to LISTENING when the recognizer is ready and to PROCESSING at end of speech. onError
     * sets ERROR or IDLE, and onResults and stopListening set IDLE.
     */
    private val _state = MutableStateFlow(VoiceState.IDLE)
    val state: StateFlow<VoiceState> = _state.asStateFlow()

    /**
     * Holds the localized text for critical errors. It is cleared when speech becomes ready, on
     * every new start and at the end of a non-restarting result.
     */
    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    /**
     * Holds the latest partial hypothesis. It is reset to empty whenever a result finishes or
     * listening stops.
     */
    private val _partialText = MutableStateFlow("")
    val partialText: StateFlow<String> = _partialText.asStateFlow()

    /**
     * No replay and one extra buffer slot, so tryEmit drops a value when nobody is collecting.
     * While one value is still unread, tryEmit returns false and the new value is lost.
     */
    private val _recognizedText = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val recognizedText: SharedFlow<String> = _recognizedText.asSharedFlow()

    /**
     * Can fire twice for one utterance, once from a partial result and again from the final
     * result.
     */
    private val _keywordTriggered = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val keywordTriggered: SharedFlow<Unit> = _keywordTriggered.asSharedFlow()

    /** Fires when recognized text should be sent — auto-send */
    private val _sendTriggered = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * In dictation it is always emitted after any _recognizedText value, so a collector can append
     * the text first and then send.
     */
    val sendTriggered: SharedFlow<Unit> = _sendTriggered.asSharedFlow()

    /** Normalised microphone input level 0..1. */
    private val _rmsNorm = MutableStateFlow(0f)
    /**
     * Set from onRmsChanged and reset to 0 when dictation finishes or re-arms.
     */
    val rmsNorm: StateFlow<Float> = _rmsNorm.asStateFlow()

    /** Fires when user asks for their GPS location */
    private val _locationTriggered = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val locationTriggered: SharedFlow<Unit> = _locationTriggered.asSharedFlow()

    /** Fires when user asks for their SOS ID */
    private val _sosIdTriggered = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val sosIdTriggered: SharedFlow<Unit> = _sosIdTriggered.asSharedFlow()

    /** Fires when user says an answer-call keyword */
    private val _answerCallTriggered = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val answerCallTriggered: SharedFlow<Unit> = _answerCallTriggered.asSharedFlow()

    /**
     * Replaced on every start, and destroyRecognizer nulls it.
     */
    private var recognizer: SpeechRecognizer? = null
    /**
     * Selects how onResults reads the text: true means wake-word matching, false means dictation
     * commands.
     */
    private var isListeningForKeyword = false
    /**
     * Keeps the wake-word loop going; onResults and onError restart keyword listening only while
     * this is true.
     */
    private var continuousMode = false
    /**
     * Runs every delayed restart on the main thread. removeCallbacksAndMessages(null) in
     * destroyRecognizer cancels all of them at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Set by app to true when voice chat input is active (mic auto-restarts). */
    var voiceChatMode = false

    /** Set by app to true while the chat keyboard is open.
     *  The mic is not auto-restarted while the keyboard is open. */
    var keyboardActive = false

    /**
     * One instance is shared by every recognizer that startRecognizer or startRecognizerFallback
     * creates. Its callbacks drive all state changes and restarts.
     */
    private val listener = object : RecognitionListener {

        // Clearing the message here hides an error left by the previous attempt as soon as a retry
        // is live.
        override fun onReadyForSpeech(params: Bundle?) {
            _state.value = VoiceState.LISTENING
            _errorMessage.value = ""
        }

        override fun onBeginningOfSpeech() {}

        // Worked example: -2 dB gives 0, 4 dB gives (4+2)/12 = 0.5, and 13 dB gives 1.25, which is
        // clamped to 1.
        override fun onRmsChanged(rmsdB: Float) {
            // rmsdB typically -2..10+. Normalise to 0..1 for the transcript VU meter.
            _rmsNorm.value = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
        }

        override fun onBufferReceived(buffer: ByteArray?) {}

        // PROCESSING stays until onResults or onError replaces it.
        override fun onEndOfSpeech() {
            // Speech ended, processing will start next — show processing state
            _state.value = VoiceState.PROCESSING
        }

        // Maps the error to a UI message and then picks at most one restart path: language
        // fallback, too-many-requests retry, or the wake-word and dictation re-arms.
        override fun onError(error: Int) {
            Log.d(TAG, "Recognition error: $error")

            // A null result marks the error as non-critical (the platform's language error codes,
            // API 31/33, go to the else branch and yield null), and the state then goes to IDLE
            // instead of ERROR.
            val errorMsg = when (error) {
                SpeechRecognizer.ERROR_NETWORK -> tr("Eroare rețea — recunoașterea vocală necesită internet")
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> tr("Eroare rețea — recunoașterea vocală necesită internet")
                SpeechRecognizer.ERROR_SERVER -> tr("Eroare server recunoaștere vocală")
                SpeechRecognizer.ERROR_AUDIO -> tr("Eroare microfon — verifică permisiunea")
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> tr("Recunoaștere ocupată — încearcă din nou")
                SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> null // auto-retry
                else -> if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
                    tr("Permisiune microfon refuzată")
                else null
            }

            // Language not available on this device (ro-RO missing) —
            // retry with the device default language.
            val languageError = error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
                error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ||
                error == SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT

            // For errors that re-arm dictation, such as BUSY or AUDIO, the ERROR state stays
            // visible only until the new recognizer starts and clears the message.
            if (errorMsg != null) {
                _state.value = VoiceState.ERROR
                _errorMessage.value = errorMsg
            } else {
                // Non-critical error (no speech, timeout, no match) — stay in IDLE, not ERROR
                _state.value = VoiceState.IDLE
            }

            // Returns early, so no other retry is scheduled. The fallback recognizer keeps the
            // current mode flags, because only the intent changes.
            if (languageError) {
                Log.w(TAG, "ro-RO unavailable (error $error) — falling back to device language")
                handler.postDelayed({ startRecognizerFallback() }, 200)
                return
            }

            // Auto-retry for TOO_MANY_REQUESTS (10)
            if (error == SpeechRecognizer.ERROR_TOO_MANY_REQUESTS) {
                // Dictation takes priority over the wake-word loop. Both start calls run
                // destroyRecognizer first, which cancels any other pending post.
                handler.postDelayed({
                    if (voiceChatMode && !keyboardActive) startDirectListening()
                    else if (continuousMode) startKeywordListening()
                }, 1500)
                return
            }
            // For "no speech"/"no match": keep the always-listening wake-word loop alive.
            if (continuousMode && (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)) {
                startKeywordListening()
            }
            // Dictation re-arms only while voiceChatMode is set and the keyboard is closed. If
            // both this and the wake-word restart above apply, the posted dictation start runs
            // later and replaces the keyword recognizer.
            if (voiceChatMode && !keyboardActive &&
                (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
                    error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY || error == SpeechRecognizer.ERROR_AUDIO)
            ) {
                // Re-arm dictation directly; wait longer when the recognizer is busy.
                val delayMs = if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) 200L else 50L
                // Only one restart can be pending, because each start clears the handler queue.
                handler.postDelayed({ startDirectListening() }, delayMs)
            }
        }

        // Uses only the first of up to three hypotheses. A null bundle or empty list gives an
        // empty string, which counts as no match.
        override fun onResults(results: Bundle?) {
            val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            val bestMatch = matches?.firstOrNull().orEmpty()

            // Keyword mode and dictation are mutually exclusive. startKeywordListening and
            // startDirectListening set this flag before every recognizer start.
            if (isListeningForKeyword) {
                // We are in always-listening mode trying to catch the trigger keyword
                val lowerText = bestMatch.lowercase()
                // Example: "hey sky, ajutor" matches several entries, and any single hit is
                // enough.
                val hasKeyword = TRIGGER_KEYWORDS.any { lowerText.contains(it) }

                // After a hit, continuousMode is cleared and nothing restarts here, so a collector
                // of keywordTriggered must start dictation itself.
                if (hasKeyword) {
                    _keywordTriggered.tryEmit(Unit)
                    // Extract text after the keyword if user spoke it together
                    val afterKeyword = extractAfterKeyword(lowerText, bestMatch)
                    // Example: "Hey prirotra am nevoie de apa" emits "am nevoie de apa". Saying only
                    // the wake word emits no text.
                    if (afterKeyword.isNotBlank()) {
                        _recognizedText.tryEmit(afterKeyword)
                    }
                    // Stop continuous mode
                    isListeningForKeyword = false
                    // Clearing this stops the loop; the state reset at the end of this method
                    // still runs.
                    continuousMode = false
                } else {
                    // No keyword detected, restart keyword listening
                    if (continuousMode) {
                        startKeywordListening()
                    }
                }
            } else {
                // Direct message dictation mode
                if (bestMatch.isNotBlank()) {
                    // The order of checks is answer-call, then stop, then location and SOS ID,
                    // then send. The first two return before any text is emitted.
                    val lowerText = bestMatch.lowercase()
                    
                    // Returns without re-arming the mic, and voiceChatMode keeps its value.
                    val hasAnswerCall = ANSWER_CALL_KEYWORDS.any { lowerText.contains(it) }
                    
                    // Because the bare "răspunde" and "accepta" also match, any sentence that
                    // contains them is taken as a call answer, not as a message.
                    if (hasAnswerCall) {
                        _answerCallTriggered.tryEmit(Unit)
                        _state.value = VoiceState.IDLE
                        _partialText.value = ""
                        return
                    }

                    // Stop voice chat: disables the mic auto-restart.
                    val hasStopVoiceChat = STOP_VOICE_CHAT_KEYWORDS.any { lowerText.contains(it) }
                    // Clearing voiceChatMode here means no later branch re-arms the mic. The
                    // method then returns without emitting text.
                    if (hasStopVoiceChat) {
                        voiceChatMode = false
                        _state.value = VoiceState.IDLE
                        _partialText.value = ""
                        return
                    }

                    // Check for location/SOS ID keywords — always available
                    val hasLocation = LOCATION_KEYWORDS.any { lowerText.contains(it) }
                    // These flags do not end the method. They only keep the text from being sent
                    // in the last two branches below.
                    val hasSosId = SOS_ID_KEYWORDS.any { lowerText.contains(it) }

                    // Emit location / SOS ID triggers if detected
                    if (hasLocation) _locationTriggered.tryEmit(Unit)
                    // Both triggers can fire for the same utterance, and a send keyword is still
                    // honoured afterwards.
                    if (hasSosId) _sosIdTriggered.tryEmit(Unit)

                    // Check for send keywords — if found, split message and send
                    val matchedSendKeyword = SEND_KEYWORDS.firstOrNull { sendKw ->
                        lowerText.contains(sendKw)
                    }

                    // firstOrNull takes the first list entry contained in the text, so longer
                    // phrases listed earlier win. Example: "am fost lovit trimite mesajul" matches
                    // "trimite mesajul", not "trimite".
                    if (matchedSendKeyword != null) {
                        // Extract message text (everything before the send keyword)
                        val sendIdx = lowerText.indexOf(matchedSendKeyword)
                        // The index is found in the lowercased text and applied to the original
                        // text. Example: index 14 gives "am fost lovit" after trim.
                        val messageText = bestMatch.substring(0, sendIdx).trim()

                        // Send message text (if not blank)
                        if (messageText.isNotBlank()) {
                            _recognizedText.tryEmit(messageText)
                        }

                        // Auto-send
                        _sendTriggered.tryEmit(Unit)

                        // A send keyword always turns on continuous dictation, even when only the
                        // keyword was spoken and no text was emitted.
                        voiceChatMode = true
                    } else if (voiceChatMode && !hasLocation && !hasSosId) {
                        // Normal continuous dictation (no navigation text)
                        
                        _recognizedText.tryEmit(bestMatch)
                        // Auto-send
                        _sendTriggered.tryEmit(Unit)
                    } else if (!hasLocation && !hasSosId) {
                        // Standard first activation
                        _recognizedText.tryEmit(bestMatch)
                        _sendTriggered.tryEmit(Unit)
                        // The first plain utterance is sent whole and switches on voiceChatMode,
                        // so the re-arm block below then takes effect.
                        voiceChatMode = true
                    }

                    // Keep dictating if voice chat is continuous
                    if (voiceChatMode) {
                        // Always reset to IDLE so the mic button returns to non-listening state,
                        // even if we're about to restart for continuous dictation.
                        _state.value = VoiceState.IDLE
                        // These resets happen before the re-arm, so the UI briefly shows IDLE
                        // between utterances.
                        _partialText.value = ""
                        _rmsNorm.value = 0f
                        // Re-arm the mic unless the keyboard is open.
                        if (!keyboardActive) {
                            // The 100 ms delay lets the current recognizer finish before
                            // startDirectListening destroys it. With the keyboard open, the mic
                            // stays off until the app starts it again.
                            handler.postDelayed({ startDirectListening() }, 100)
                        }
                        return
                    }
                }
            }

            // Reset to idle
            _state.value = VoiceState.IDLE
            // Reached by wake-word results, blank dictation, and location or SOS-only utterances
            // outside voice chat.
            _partialText.value = ""
            _rmsNorm.value = 0f
            _errorMessage.value = ""  // clear any displayed error
        }

        // Only updates the transcript and the wake-word trigger. Commands and sending are left to
        // onResults.
        override fun onPartialResults(partialResults: Bundle?) {
            val partial = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
            // An empty first element still replaces the transcript, but a missing list leaves the
            // previous partial text in place.
            if (partial != null) {
                _partialText.value = partial

                // Check partial results for keyword too (faster detection)
                if (isListeningForKeyword) {
                    // Text after the keyword is not pulled out here. That happens only in
                    // onResults.
                    val lowerText = partial.lowercase()
                    val hasKeyword = TRIGGER_KEYWORDS.any { lowerText.contains(it) }
                    if (hasKeyword) {
                        _keywordTriggered.tryEmit(Unit)
                    }
                }
            }
        }

        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /**
     * Only the language extras depend on withLanguage. Partial results, the result count and the
     * silence timings are the same for the fallback.
     */
    private fun createRecognizerIntent(withLanguage: Boolean = true): Intent {
        return Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // Lang.code "en" maps to en-US, and any other code maps to ro-RO.
            if (withLanguage) {
                // Lock recognition to the app language; if it is unavailable,
                // onError() retries without it using the system default.
                val lang = if (Lang.code == "en") "en-US" else "ro-RO"
                // The same tag is passed as both preference and language, and additional languages
                // is set to an empty array.
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
                // Empty list = restrict strictly to the primary language.
                putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", emptyArray<String>())
            }
            // Required for onPartialResults to receive anything, which drives both the live
            // transcript and early keyword detection.
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
            putExtra("android.speech.extra.DICTATION_MODE", true)
            // Minimum length of speech input
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 300L)
            // Silence allowance so long sentences aren't cut abruptly
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1100L)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 400L)
        }
    }

    /** Fallback intent that drops the explicit language preference
     *  so the device uses its system locale. */
    private fun createFallbackIntent(): Intent {
        // Used only by startRecognizerFallback after a language error.
        return createRecognizerIntent(withLanguage = false)
    }

    /**
     * Start always-listening mode for keyword detection.
     */
    fun startKeywordListening() {
        // Both flags are set before the recognizer starts, because its callbacks read them.
        isListeningForKeyword = true
        continuousMode = true
        startRecognizer()
    }

    /**
     * Start direct listening for message dictation.
     */
    fun startDirectListening() {
        // Stops the wake-word loop. Further dictation restarts depend on voiceChatMode.
        isListeningForKeyword = false
        continuousMode = false // not continuous — stop after one utterance
        startRecognizer()
    }

    /**
     * Also cancels every pending restart and fallback post. Exceptions from stopping or destroying
     * are swallowed, so the reference is always cleared.
     */
    private fun destroyRecognizer() {
        // Passing null removes all callbacks and messages on this handler, not just one token.
        handler.removeCallbacksAndMessages(null)
        try {
            recognizer?.stopListening()
            recognizer?.destroy()
        } catch (_: Exception) {}
        recognizer = null
    }

    /**
     * Used by both public start methods, so each utterance gets a newly created recognizer with
     * the shared listener.
     */
    private fun startRecognizer() {
        // Tearing down first keeps at most one recognizer alive and cancels retries that could
        // start a second one.
        destroyRecognizer()

        // When recognition is unavailable, it sets ERROR and returns, so the restart loops end
        // here until something calls a start method again.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            _state.value = VoiceState.ERROR
            _errorMessage.value = tr("Recunoașterea vocală nu este disponibilă pe acest dispozitiv")
            Log.w(TAG, "Speech recognition not available")
            return
        }

        _errorMessage.value = ""
        // The reference is stored only after startListening returns. If startListening throws, the
        // recognizer is not kept.
        val r = SpeechRecognizer.createSpeechRecognizer(context)
        r.setRecognitionListener(listener)
        r.startListening(createRecognizerIntent(withLanguage = true))
        recognizer = r
    }

    /** Restart with the device's default locale (no explicit language). */
    private fun startRecognizerFallback() {
        // Returns silently when recognition is unavailable and does not set ERROR, unlike
        // startRecognizer.
        destroyRecognizer()
        // The state is set to IDLE below, so an earlier error display is cleared before the retry.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) return
        _errorMessage.value = ""
        _state.value = VoiceState.IDLE
        val r = SpeechRecognizer.createSpeechRecognizer(context)
        r.setRecognitionListener(listener)
        r.startListening(createFallbackIntent())
        recognizer = r
    }

    /**
     * Clears all three mode flags before destroying, so no callback can schedule another restart.
     * keyboardActive is left as it is.
     */
    fun stopListening() {
        continuousMode = false
        isListeningForKeyword = false
        voiceChatMode = false
        destroyRecognizer()
        // An ERROR state and its message are kept, so a failure stays visible after stopping.
        if (_state.value != VoiceState.ERROR) {
            _state.value = VoiceState.IDLE
        }
        _partialText.value = ""
    }

    /**
     * Only delegates to stopListening, so the same instance can be started again later.
     */
    fun destroy() {
        stopListening()
    }

    /**
     * Extract the text that comes after a trigger keyword.
     */
    private fun extractAfterKeyword(lowerText: String, originalText: String): String {
        // Keywords are tried in list order, not by position in the text. The first keyword that is
        // found with text after it decides the split.
        for (keyword in TRIGGER_KEYWORDS) {
            val idx = lowerText.indexOf(keyword)
            if (idx >= 0) {
                // Example: "hey prirotra" at index 0 gives afterIdx 10.
                val afterIdx = idx + keyword.length
                // When the keyword ends the string, this test fails and the loop goes on to later
                // keywords.
                if (afterIdx < originalText.length) {
                    return originalText.substring(afterIdx).trim()
                }
            }
        }
        // Returns empty when no keyword has text after it, and the caller then emits nothing.
        return ""
    }
}
