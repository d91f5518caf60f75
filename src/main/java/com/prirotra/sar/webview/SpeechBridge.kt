/*
 * Bridges a WebView page to native speech recognition and to the host activity. Page calls arrive
 * on WebView's JavaScript thread and are posted to the main thread, where the recognizer is
 * created, started and destroyed. Each recognizer callback is turned by emit into a JSON event for
 * the page. The listening flag allows one session at a time, and startSTT, stopSTT and destroy run
 * in the order they were posted.
 */
package com.prirotra.sar.webview

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * `@JavascriptInterface` exposed to the WebView.
 *
 * `startSTT(lang)` fires the native Android SpeechRecognizer. Each result is
 * emitted to the page as `window.onAndroidSTT({type, text?, error?})`.
 *
 * @param profileJsonProvider returns the JSON-encoded current profile (or "" if none).
 * @param onBannedCallback invoked on the main thread when the page calls `onBanned(reason)`.
 * @param onTranscriptEntry invoked on the main thread with (role, text) for each
 *   transcript line, so the native activity can keep a parallel copy.
 */
class SpeechBridge(
    private val ctx: Context,
    private val web: WebView,
    private val profileJsonProvider: () -> String = { "" },
    private val onBannedCallback: (String) -> Unit = {},
    private val onTranscriptEntry: (role: String, text: String) -> Unit = { _, _ -> },
) : RecognitionListener {

    private var recognizer: SpeechRecognizer? = null
    private val main = Handler(Looper.getMainLooper())
    // Written on the JavaScript thread in startSTT and read on the main thread when the posted
    // start runs.
    private var lang: String = "ro-RO"
    // True from a successful startListening until results, an error, stopSTT or destroy; it blocks
    // a second concurrent session.
    private var listening = false

    // Runs on WebView's JavaScript thread rather than the main thread, so profileJsonProvider is
    // called there directly.
    @JavascriptInterface
    fun getUserProfile(): String = profileJsonProvider()

    @JavascriptInterface
    fun onBanned(reason: String) {
        main.post { onBannedCallback(reason) }
    }

    @JavascriptInterface
    fun onOperatorTranscript(text: String) {
        // Blank lines are dropped, so the transcript holds only real operator text.
        if (text.isNotBlank()) {
            main.post { onTranscriptEntry("operator", text) }
        }
    }

    @JavascriptInterface
    fun sttAvailable(): Boolean = SpeechRecognizer.isRecognitionAvailable(ctx)

    @JavascriptInterface
    fun startSTT(language: String) {
        lang = if (language.isBlank()) "ro-RO" else language
        main.post { startInternal() }
    }

    @JavascriptInterface
    fun stopSTT() {
        main.post {
            // Speech heard so far is still delivered through onResults or onError after stopping.
            try { recognizer?.stopListening() } catch (_: Throwable) {}
            listening = false
        }
    }

    private fun startInternal() {
        // A start while a session runs is ignored rather than restarting it.
        if (listening) return
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            emit("error", error = "unavailable"); return
        }
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            emit("error", error = "not-allowed"); return
        }
        // The earlier instance is destroyed before a new one is made, so only one recognizer holds
        // this listener.
        recognizer?.destroy()
        recognizer = SpeechRecognizer.createSpeechRecognizer(ctx).apply { setRecognitionListener(this@SpeechBridge) }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false)
            // Notice end-of-speech quickly after the user stops.
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 300L)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 800L)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 400L)
        }
        // listening becomes true only if startListening did not throw; a throw reaches the page as
        // an error event.
        try {
            recognizer?.startListening(intent)
            listening = true
        } catch (t: Throwable) {
            emit("error", error = t.message ?: "start-failed")
        }
    }

    // Posted like the other calls, so it runs after any start already queued.
    fun destroy() {
        main.post {
            try { recognizer?.destroy() } catch (_: Throwable) {}
            recognizer = null
            listening = false
        }
    }

    // --- RecognitionListener impl ---
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    // Any error ends the session. no-match and no-speech mean nothing usable was heard, so they
    // are sent as a plain end event instead of an error.
    override fun onError(error: Int) {
        listening = false
        val label = when (error) {
            SpeechRecognizer.ERROR_AUDIO         -> "audio"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "not-allowed"
            SpeechRecognizer.ERROR_NETWORK       -> "network"
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "network"
            SpeechRecognizer.ERROR_NO_MATCH      -> "no-match"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "no-speech"
            else -> "err-$error"
        }
        if (label != "no-match" && label != "no-speech") emit("error", error = label)
        else emit("end")
    }
    // The page always gets final, even with empty text, and then end; only non-blank text is
    // copied to the native transcript as user.
    override fun onResults(results: Bundle?) {
        listening = false
        val list = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        val text = list?.firstOrNull().orEmpty()
        emit("final", text = text)
        emit("end")
        if (text.isNotBlank()) main.post { onTranscriptEntry("user", text) }
    }
    override fun onPartialResults(partialResults: Bundle?) {
        val list = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        val txt = list?.firstOrNull().orEmpty()
        if (txt.isNotEmpty()) emit("partial", text = txt)
    }
    override fun onEvent(eventType: Int, params: Bundle?) {}

    private fun emit(type: String, text: String? = null, error: String? = null) {
        val obj = JSONObject().put("type", type)
        if (text != null) obj.put("text", text)
        if (error != null) obj.put("error", error)
        // JSONObject's string form escapes the text, so it can be inlined into the script as an
        // object literal; the guard makes the call a no-op while the page has not defined
        // onAndroidSTT.
        val js = "window.onAndroidSTT && window.onAndroidSTT($obj)"
        // evaluateJavascript is posted to the main thread, where WebView calls must run.
        main.post { web.evaluateJavascript(js, null) }
    }
}
