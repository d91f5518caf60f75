/*
 * Detects a distress gesture from the hardware volume keys and raises an SOS. Every Vol+/Vol- key
 * down passes through onKeyEvent, which decides whether it completes a near-simultaneous pair with
 * the opposite key. Each accepted pair goes to recordSimultaneous, which keeps pair timestamps
 * inside an 8-second window. Five pairs in that window call checkAndTrigger, which applies a
 * 30-second cooldown and, if the user's setting for this gesture is on, runs triggerSOS to
 * vibrate, open MainActivity, set an alarm-clock backup and post a full-screen notification. The
 * handlers share the mutable timestamp fields on the main thread and mirror progress into
 * GestureMonitor.
 */
package com.prirotra.sar.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import androidx.core.app.NotificationCompat
import com.prirotra.sar.MainActivity
import com.prirotra.sar.data.local.UserPreferencesDataStore
import com.prirotra.sar.data.model.GestureType
import com.prirotra.sar.ui.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * SOS Accessibility Service — ecran oprit.
 *
 * Singurul mod disponibil: Vol+ și Vol- simultan ×5 (buton fizic).
 *
 * Debounce: o pereche nouă este ignorată dacă vine la mai puțin de
 * PAIR_DEBOUNCE_MS după perechea precedentă.
 */
class SOSAccessibilityService : AccessibilityService() {

    // ── Simultaneous Vol+/Vol- detector ─────────────────────────────────────
    // Timestamps (eventTime) ale fiecărui eveniment Vol+ și Vol-
    private var lastVolUpMs   = 0L
    /**
     * Zero means there is no unconsumed press of this key; an accepted pair resets both fields to
     * zero, so the same press cannot join a second pair.
     */
    private var lastVolDownMs = 0L
    // Track key state explicitly — handles devices with key repeat
    private var upHeld   = false
    /**
     * Cleared on ACTION_UP, so a pair can still be accepted up to HELD_MAX_MS apart while the
     * opposite key stays pressed.
     */
    private var downHeld = false
    // Timestamp of last detected pair (debounce)
    private var lastPairMs = 0L
    // Timestamps of simultaneous Vol+/Vol- pairs in the current window
    private val simTimestamps = mutableListOf<Long>()
    /**
     * The Main dispatcher keeps the delayed cleanup and the settings read on the same thread as
     * the key callbacks, so the fields need no locking; SupervisorJob keeps one failing child from
     * cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Assigned in onServiceConnected; checkAndTrigger reads it, so no trigger can run before the
     * service is connected.
     */
    private lateinit var dataStore: UserPreferencesDataStore
    // Time of the last SOS trigger attempt (cooldown)
    private var sosCooldownMs = 0L

    companion object {
        private const val TAG = "SOSAccessibility"
        /**
         * A fixed id means a new SOS notification replaces the previous one instead of stacking.
         */
        private const val SOS_NOTIF_ID = 1003
        /**
         * A fixed request code together with FLAG_UPDATE_CURRENT makes the alarm, content and
         * full-screen intents all refer to one PendingIntent.
         */
        private const val SOS_REQUEST_CODE = 9002
        /** Pair detection windows */
        private const val PAIR_MS            = 600L  // max gap between the two key downs
        /**
         * Example: Vol- pressed at 1000 ms and still held, Vol+ pressed at 2200 ms; the 1200 ms
         * gap exceeds PAIR_MS but is within 1500, so it still counts as a pair.
         */
        private const val HELD_MAX_MS        = 1500L // max gap while the opposite key is still held
        private const val PAIR_DEBOUNCE_MS   = 150L  // min ms între două pairs SOS
        /** Simultaneous Vol+/Vol- mode */
        private const val SIM_COUNT     = 5
        /**
         * Pairs older than this, measured from the newest pair, are dropped, so all five pairs
         * must fall within 8 s.
         */
        private const val SIM_WINDOW_MS = 8_000L
        /** Minimum interval between SOS triggers */
        private const val COOLDOWN_MS = 30_000L

        /**
         * Returns true when the system list of enabled accessibility services contains this
         * package/class component string; a null setting means none are enabled, and the match is
         * a plain substring test on that list.
         */
        fun isEnabled(context: Context): Boolean {
            val enabledServices = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            val expected = "${context.packageName}/${SOSAccessibilityService::class.java.name}"
            return enabledServices.contains(expected)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        dataStore = UserPreferencesDataStore(applicationContext)
        // Explicitly request key event filtering
        val info = serviceInfo
        // Key events reach onKeyEvent only with this flag set, and the change applies only once
        // the modified info is written back through serviceInfo.
        info.flags = info.flags or AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
        serviceInfo = info
        GestureMonitor.serviceAlive.value = true
        Log.d(TAG, "SOSAccessibilityService conectat — gest: Vol+ și Vol- simultan ×5")
    }

    // ── Simultaneous mode: press both buttons ×5 ────────────────────────────
    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Every path returns false, so the volume keys are never consumed and still change the
        // volume; the method only observes.
        val up = event.keyCode == KeyEvent.KEYCODE_VOLUME_UP
        val down = event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        if (!up && !down) return false

        // Releases only clear the held flag and never form a pair.
        if (event.action == KeyEvent.ACTION_UP) {
            if (up) upHeld = false else downHeld = false
            return false
        }
        // Any other action, such as ACTION_MULTIPLE, is ignored.
        if (event.action != KeyEvent.ACTION_DOWN) return false

        // Counts every down event, auto-repeats included, because it runs before the repeat
        // filter.
        GestureMonitor.keyEvents.value++
        GestureMonitor.lastKey.value = if (up) "Volum +" else "Volum −"

        // Skip repeat events for pair detection
        if (event.repeatCount > 0) return false

        // eventTime is on the uptime clock, so every pair timestamp shares that base.
        val now = event.eventTime
        // Use a REFERENCE to the OPPOSITE key for pair detection
        val oppMs   = if (up) lastVolDownMs else lastVolUpMs
        // Read before the current key's fields are overwritten, because the check needs the
        // opposite key's state as it was.
        val oppHeld = if (up) downHeld      else upHeld

        // Record this key press
        if (up) { lastVolUpMs = now; upHeld = true }
        else    { lastVolDownMs = now; downHeld = true }

        // Check for simultaneous press — two sub-cases:
        // (a) Natural: opposite event arrived recently (within PAIR_MS of this)
        // (b) Held: opposite key is still held and was pressed within HELD_MAX_MS
        val isPair = oppMs != 0L && (
            now - oppMs <= PAIR_MS ||
            (oppHeld && now - oppMs <= HELD_MAX_MS)
        )

        // Example: a pair accepted at 5000 ms and another candidate at 5100 ms; 100 < 150, so the
        // candidate is skipped and the timestamps stay unconsumed.
        if (isPair && now - lastPairMs >= PAIR_DEBOUNCE_MS) {
            lastPairMs = now
            // Consume timestamps so a third press doesn't double-trigger
            lastVolUpMs   = 0L
            lastVolDownMs = 0L
            recordSimultaneous(now)
        }
        return false
    }

    /**
     * Appends the pair time, then drops entries more than SIM_WINDOW_MS older; with pairs at 0,
     * 2000 and 9000 ms, the entry at 0 is removed (9000 > 8000) and the count becomes 2.
     */
    private fun recordSimultaneous(nowMs: Long) {
        simTimestamps.add(nowMs)
        simTimestamps.removeAll { nowMs - it > SIM_WINDOW_MS }
        GestureMonitor.pairs.value = simTimestamps.size
        Log.d(TAG, "Simultan Vol+/Vol- ×${simTimestamps.size}")

        // Reaching five clears the count and both key timestamps before triggering, so the next
        // pair starts a fresh sequence at one.
        if (simTimestamps.size >= SIM_COUNT) {
            simTimestamps.clear()
            GestureMonitor.pairs.value = 0
            // Clear leftover timestamps to prevent double-trigger on next pair
            lastVolUpMs   = 0L
            lastVolDownMs = 0L
            checkAndTrigger()
        } else {
            // A short haptic tick confirms each counted pair that is still below the threshold.
            tick()
            // Schedule cleanup: remove stale pairs after SIM_WINDOW_MS
            scope.launch {
                // Each pair schedules its own delayed check, so several can be pending at once;
                // the non-empty test makes the later ones harmless after the list has been
                // cleared.
                delay(SIM_WINDOW_MS + 300)
                if (simTimestamps.isNotEmpty() && System.nanoTime() / 1_000_000 - lastPairMs > SIM_WINDOW_MS) {
                    simTimestamps.clear()
                    GestureMonitor.pairs.value = 0
                }
            }
        }
    }

    private fun tick() {
        // Any failure from the vibrator service is swallowed, so feedback never interrupts key
        // handling.
        try {
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION") getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            v.vibrate(VibrationEffect.createOneShot(35, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) {}
    }

    private fun checkAndTrigger() {
        // Uses the wall clock, unlike the uptime base used for pairs.
        val now = System.currentTimeMillis()
        // Example: a trigger at t and five more pairs at t+20 s; 20000 < 30000, so the method
        // returns without reading settings.
        if (now - sosCooldownMs < COOLDOWN_MS) return
        // The cooldown is stamped before the setting is read, so an attempt made while the gesture
        // is disabled still starts a cooldown.
        sosCooldownMs = now
        scope.launch {
            // Takes one snapshot of the gesture map; a missing key counts as disabled, because
            // only true passes the check.
            val settings = dataStore.gestureSettings.first()
            if (settings[GestureType.SIMULTANEOUS_VOLUME_5X] == true) {
                Log.d(TAG, "SOS triggered by SIMULTANEOUS_VOLUME_5X")
                triggerSOS()
            }
        }
    }

    /**
     * Content events are not used; the service only filters key events.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    /**
     * Runs four alerts in order; the activity start and the alarm are each wrapped in try/catch,
     * so a failure there does not stop the notification.
     */
    private fun triggerSOS() {
        // 1. Vibration
        val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION") getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        // Starts at once, then gives three 200 ms pulses separated by 100 ms pauses; -1 means the
        // pattern does not repeat.
        v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 200, 100, 200, 100, 200), -1))

        // Built once and shared by the alarm, the content intent and the full-screen intent.
        val pending = makeSosPendingIntent()

        // 2. Direct activity start
        try {
            val launch = Intent(this, MainActivity::class.java).apply {
                action = MainActivity.ACTION_TRIGGER_SOS
                // NEW_TASK is required to start an activity from a service context; SINGLE_TOP
                // with CLEAR_TOP reuses an existing MainActivity instead of stacking a new one.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                         Intent.FLAG_ACTIVITY_SINGLE_TOP or
                         Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(launch)
        } catch (_: Exception) {}

        // 3. AlarmClock backup
        try {
            val am = getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
            // An alarm clock 1 ms ahead fires the same PendingIntent through AlarmManager, a
            // second route to MainActivity.
            am.setAlarmClock(
                android.app.AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 1L, pending),
                pending
            )
        } catch (_: Exception) {}

        // 4. Full screen notification
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From API 34 full-screen intents need a user-granted permission; without it the
        // notification is still posted, only without the full-screen intent.
        val canFsi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) nm.canUseFullScreenIntent() else true

        // On Android 8 and later the notification shows only if a channel with the id sos_alerts
        // has been created.
        val notifBuilder = NotificationCompat.Builder(this, "sos_alerts")
            .setContentTitle(tr("⚠️ SOS ACTIVAT"))
            .setContentText(tr("Gest detectat — apasă pentru a deschide SOS"))
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pending)
            .setAutoCancel(true)
        if (canFsi) notifBuilder.setFullScreenIntent(pending, true)

        val notif = notifBuilder.build()
        nm.notify(SOS_NOTIF_ID, notif)
    }

    /**
     * From API 31 a PendingIntent must declare its mutability, hence FLAG_IMMUTABLE;
     * FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code.
     */
    private fun makeSosPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            action = MainActivity.ACTION_TRIGGER_SOS
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        return PendingIntent.getActivity(this, SOS_REQUEST_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        super.onDestroy()
        // Liveness is cleared before the scope is cancelled; cancelling also stops any pending
        // cleanup or settings read.
        GestureMonitor.serviceAlive.value = false
        scope.cancel()
    }
}
