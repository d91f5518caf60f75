/*
 * Maps each SOS event to a vibration waveform plus one ToneGenerator beep. Every event is gated by
 * the shared enabled flag and sent through two private helpers that never let an exception escape.
 */
package com.prirotra.sar.util

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Centralized audio + haptic feedback for SOS events.
 *
 * Routed by event type:
 *   - SOS trigger           : loud triple pulse (activation tone)
 *   - Countdown tick        : single soft buzz per second, rising urgency in last 3s
 *   - Countdown final (≤3s) : strong warning tone
 *   - Operator connects     : confirmation tone
 *   - Message sent          : short chirp
 *
 * Uses ToneGenerator for audio (no asset dependency) and Vibrator /
 * VibratorManager for haptics. Each call is fire-and-forget; failures are
 * swallowed so missing hardware never breaks the SOS flow.
 */
object SoundFeedback {

    /**
     * Every event method checks this first; false silences both sound and vibration, and nothing
     * here sets it back.
     */
    var enabled: Boolean = true

    /** Heavy triple pulse when an SOS is triggered. */
    fun onSOSTrigger(context: Context) {
        if (!enabled) return
        // Waveform timings alternate off and on from an initial 0 ms delay, giving buzzes of 400,
        // 400 and 700 ms with 120 ms gaps.
        vibrate(context, longArrayOf(0, 400, 120, 400, 120, 700))
        playTone(ToneGenerator.TONE_PROP_BEEP2, durationMs = 900, stream = AudioManager.STREAM_ALARM)
    }

    /** Per-second haptic during countdown. Urgency ramps in last 3s. */
    fun onCountdownTick(context: Context, secondsLeft: Int) {
        if (!enabled) return
        // When secondsLeft is 3 or less, the buzz grows from 60 to 160 ms and the tone from 160 to
        // 320 ms.
        val pulseMs = if (secondsLeft <= 3) 160L else 60L
        vibrate(context, longArrayOf(0, pulseMs))
        if (secondsLeft <= 3) {
            playTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, durationMs = 320, stream = AudioManager.STREAM_ALARM)
        } else {
            playTone(ToneGenerator.TONE_PROP_BEEP, durationMs = 160, stream = AudioManager.STREAM_ALARM)
        }
    }

    /** Short confirmation when a message is sent. */
    fun onMessageSent(context: Context) {
        if (!enabled) return
        vibrate(context, longArrayOf(0, 70))
        playTone(ToneGenerator.TONE_PROP_BEEP, durationMs = 120, stream = AudioManager.STREAM_NOTIFICATION)
    }

    /** An operator connected. */
    fun onOperatorConnected(context: Context) {
        if (!enabled) return
        vibrate(context, longArrayOf(0, 150, 80, 150))
        playTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, durationMs = 400, stream = AudioManager.STREAM_NOTIFICATION)
    }

    private fun vibrate(context: Context, pattern: LongArray) {
        try {
            // From API 31 the default vibrator comes from VibratorManager; older releases use the
            // deprecated VIBRATOR_SERVICE.
            val vib = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // A repeat index of -1 plays the pattern once.
            vib.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } catch (_: Exception) { /* no vibrator / denied */ }
    }

    private fun playTone(tone: Int, durationMs: Int, stream: Int) {
        try {
            // Each call builds its own generator at full volume on the chosen stream and releases
            // it later.
            val tg = ToneGenerator(stream, ToneGenerator.MAX_VOLUME)
            tg.startTone(tone, durationMs)
            // Release waits for the tone length plus 300 ms, so the generator is not freed
            // mid-tone; posting to the main looper makes this work from any calling thread.
            Handler(Looper.getMainLooper()).postDelayed({
                try { tg.release() } catch (_: Exception) {}
            }, (durationMs + 300).toLong())
        } catch (_: Exception) { /* ignore */ }
    }
}
