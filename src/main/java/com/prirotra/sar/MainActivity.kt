/*
 * MainActivity is the app's single entry point. It picks the first screen from stored preferences,
 * turns incoming SOS intents into the observable triggerSos flag, and publishes home-screen
 * shortcuts that send that same intent back to it. Launches go through onCreate, which handles the
 * intent, registers the shortcuts and builds the Compose tree. Later intents arrive through
 * onNewIntent and reach the same handleIntent. Each onResume reads the session token in the
 * background, then, for signed-in users only, restarts the gesture service and shows the
 * permission prompts on the main thread.
 */
package com.prirotra.sar

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.prirotra.sar.data.local.UserPreferencesDataStore
import com.prirotra.sar.service.SOSGestureService
import com.prirotra.sar.ui.i18n.Lang
import com.prirotra.sar.ui.i18n.LocalLang
import com.prirotra.sar.ui.i18n.tr
import com.prirotra.sar.ui.navigation.PrirotraNavHost
import com.prirotra.sar.ui.screens.auth.LanguageScreen
import com.prirotra.sar.ui.theme.PrirotraTheme
import com.prirotra.sar.ui.update.UpdateHost
import com.prirotra.sar.util.SoundFeedback
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * The action is used by the shortcuts built in pushSosShortcut, and handleIntent checks both
     * the extra and the action.
     */
    companion object {
        const val EXTRA_TRIGGER_SOS = "trigger_sos"
        const val ACTION_TRIGGER_SOS = "com.prirotra.sar.ACTION_TRIGGER_SOS"
    }

    /**
     * The flag is backed by Compose state, so flipping it from onNewIntent recomposes the tree.
     * Only handleIntent sets it to true, and only the onSosHandled callback clears it; the private
     * setter blocks other writers.
     */
    var triggerSos by mutableStateOf(false)
        private set

    /**
     * The flag lives in this instance only, so a recreated activity starts again at false.
     */
    private var fsiPermissionDialogShown = false

    /**
     * The launcher is registered as a field initializer so it exists before the activity is
     * started, which registerForActivityResult requires. The result is ignored because onResume
     * asks again on the next visit.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* no-op */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The intent is handled before setContent, so a cold start from a shortcut already has
        // triggerSos set to true at the first composition. A recreated activity (a rotation) has
        // handled its launch intent already.
        handleIntent(intent, restored = savedInstanceState != null)
        pushSosShortcut()
        setContent {
            // remember keeps one data store instance across recompositions, while onResume builds
            // its own separate instance.
            val ds = remember { UserPreferencesDataStore(applicationContext) }
            // Until the stored value arrives, the dark theme is rendered.
            val darkTheme by ds.darkTheme.collectAsState(initial = true)
            val liveLang by ds.language.collectAsState(initial = Lang.code)
            // Keep Lang.code in step with the collected language after each composition.
            androidx.compose.runtime.SideEffect { Lang.code = liveLang }
            // SoundFeedback follows the stored sound setting the same way.
            val soundEnabled by ds.soundEnabled.collectAsState(initial = true)
            androidx.compose.runtime.LaunchedEffect(soundEnabled) { SoundFeedback.enabled = soundEnabled }
            // Provide the language reactively so UI updates instantly.
            androidx.compose.runtime.CompositionLocalProvider(LocalLang provides liveLang) {
            // This scope is tied to the composition and carries the language write from the
            // picker.
            val scope = rememberCoroutineScope()

            // Wait for both language & session state so the correct screen
            // (Language → Login → Main) is shown from the very first render.
            val chosen by ds.languageChosen.collectAsState(initial = null)
            val sessionToken by ds.authSessionToken.collectAsState(initial = null)

            PrirotraTheme(darkTheme = darkTheme) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // A null in either value means the stored value has not loaded yet, so a blank
                    // box is shown. With chosen false and a blank token, the picker appears. With
                    // chosen false and a token of "abc", or with chosen true, the nav host
                    // appears.
                    if (chosen == null || sessionToken == null) {
                        Box(Modifier.fillMaxSize())
                    } else if (chosen == false && sessionToken.isNullOrBlank()) {
                        // First ever open and not logged in: show the language picker.
                        LanguageScreen { lang -> scope.launch { ds.setLanguage(lang) } }
                    } else {
                        // Clearing the flag lets a later SOS intent set it again and re-enables
                        // UpdateHost.
                        PrirotraNavHost(triggerSos = triggerSos, onSosConsumed = { triggerSos = false })
                    }

                    // Play update hand-off, kept off screen while an SOS trigger is pending.
                    UpdateHost(enabled = !triggerSos)
                }
            }
            } // close CompositionLocalProvider
        }
    }

    // Re-request notification permission every time the user returns to the app.
    override fun onResume() {
        super.onResume()
        // Restart the gesture service if it is enabled.
        CoroutineScope(Dispatchers.IO).launch {
            // This coroutine runs on the IO dispatcher, so the data store read does not block the
            // resume.
            val ds = UserPreferencesDataStore(applicationContext)
            // Only keep the gesture listener alive for authenticated users.
            val token = ds.authSessionToken.first()
            // A blank token means no session exists. Returning here skips both the service restart
            // and every permission prompt.
            if (token.isBlank()) return@launch
            SOSGestureService.startIfEnabled(applicationContext)
            // Re-prompt for notification permission if needed (back on Main thread)
            withContext(Dispatchers.Main) {
                // The permission request and the dialog touch the UI, so they run after switching
                // back to Main.
                requestNotificationPermission()
                // On Android 14+ prompt the user if the full-screen intent permission is denied.
                checkFullScreenIntentPermission()
            }
        }
    }

    /**
     * The new intent is passed straight to handleIntent; only triggerSos carries its effect into
     * the UI.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?, restored: Boolean = false) {
        // Detect SOS trigger from: (a) shortcut/widget intent extra, (b) shortcut action,
        // or (c) prirotra://sos deep-link URI. All three paths turn the screen on and
        // dismiss the keyguard before the SOS screen appears on the live/lock screen.
        val isSosTrigger =
            intent?.getBooleanExtra(EXTRA_TRIGGER_SOS, false) == true ||
                    intent?.action == ACTION_TRIGGER_SOS ||
                    (intent?.data?.scheme == "prirotra" && intent.data?.host == "sos")

        // For example, a shortcut intent has action ACTION_TRIGGER_SOS and no extra, so the second
        // test alone makes this true.
        if (isSosTrigger) {
            // Turn the screen on and show over lock screen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // From API 27, activity methods replace the window flags used in the older branch
                // below.
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            } else {
                @Suppress("DEPRECATION")
                window.addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                            android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
            // A restored activity keeps showing over the lock screen; the SOS was triggered once.
            if (restored) return
            // Dismiss the keyguard so the SOS screen can be used straight from the lock screen.
            (getSystemService(android.app.KeyguardManager::class.java))
                ?.requestDismissKeyguard(this, object : android.app.KeyguardManager.KeyguardDismissCallback() {})
            // The flag is set last, after the window changes, so the SOS screen is requested only
            // once the lock-screen handling is in place.
            triggerSos = true
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions this does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * On Android 14+ (API 34), where USE_FULL_SCREEN_INTENT is user-controlled, shows a
     * dialog pointing to Settings when the permission is denied.
     *
     * The dialog is shown at most once per activity instance (fsiPermissionDialogShown guard)
     * and only when the permission is actually denied — not on every resume.
     */
    private fun checkFullScreenIntentPermission() {
        // canUseFullScreenIntent exists only from API 34, so this return also guards that call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        if (fsiPermissionDialogShown) return  // already shown once

        val nm = getSystemService(android.app.NotificationManager::class.java) ?: return
        if (nm.canUseFullScreenIntent()) return  // already granted — no action needed

        // The flag is set before the dialog is shown, so a resume while the dialog is open cannot
        // stack a second copy.
        fsiPermissionDialogShown = true
        android.app.AlertDialog.Builder(this)
            .setTitle(tr("Permisiune necesară pentru SOS"))
            .setMessage(
                tr(
                    "PRIROTRA are nevoie de permisiunea \"Notificări pe ecran complet\" " +
                        "pentru a deschide automat SOS-ul pe ecranul de blocare când " +
                        "detectează un gest de urgență."
                )
            )
            .setPositiveButton(tr("Activează acum")) { _, _ ->
                startActivity(
                    Intent(
                        android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        android.net.Uri.parse("package:$packageName")
                    )
                )
            }
            .setNegativeButton(tr("Nu acum"), null)
            .setCancelable(false)
            .show()
    }

    /**
     * Registers the dynamic SOS shortcuts that open this activity with the SOS trigger action.
     */
    private fun pushSosShortcut() {
        // The method returns early if the shortcut service is unavailable.
        val sm = getSystemService(ShortcutManager::class.java) ?: return

        val sosIntent = Intent(this, MainActivity::class.java).apply {
            action = ACTION_TRIGGER_SOS
            // The flags bring the shortcut into a new or cleared task, so the action reaches
            // handleIntent through either onCreate or onNewIntent.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // Both shortcuts share one intent but have distinct ids; the rank puts this one first at 0
        // and the next at 1.
        val shortcutA = ShortcutInfo.Builder(this, "sos_trigger")
            .setShortLabel("Sky SOS")
            .setLongLabel("Sky SOS — Activează PRIROTRA SOS")
            .setIcon(Icon.createWithResource(this, android.R.drawable.ic_dialog_alert))
            .setIntent(sosIntent)
            .setRank(0)
            .build()

        val shortcutB = ShortcutInfo.Builder(this, "prirotra_sos")
            .setShortLabel("PRIROTRA SOS")
            .setLongLabel("Activează SOS pe PRIROTRA")
            .setIcon(Icon.createWithResource(this, android.R.drawable.ic_dialog_alert))
            .setIntent(sosIntent)
            .setRank(1)
            .build()

        try {
            // Assigning dynamicShortcuts replaces the whole set, so repeated onCreate calls never
            // add duplicates. Any exception from the platform, such as rate limiting, is
            // swallowed.
            sm.dynamicShortcuts = listOf(shortcutA, shortcutB)
        } catch (_: Exception) {
            // Failures to publish shortcuts are ignored
        }
    }
}
