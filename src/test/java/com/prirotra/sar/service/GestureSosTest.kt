/*
 * Tests gesture SOS by calling SOSAccessibilityService's protected onServiceConnected and
 * onKeyEvent through reflection, then checking what the service leaves behind: an activity intent
 * and the notification with id 1003. Because the service works in coroutines, each check runs the
 * main looper in a loop until a result shows up or 5 s pass. Two tests launch MainActivity
 * instead, to watch SOSGestureService start and stop and to follow the SOS intent into the
 * countdown. Before each test the DataStore is cleared, Romanian is chosen, a session token is
 * saved and POST_NOTIFICATIONS is granted. tearDown closes any scenario a test opened.
 */
package com.prirotra.sar.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prirotra.sar.MainActivity
import com.prirotra.sar.data.local.UserPreferencesDataStore
import com.prirotra.sar.data.local.dataStore
import com.prirotra.sar.data.model.GestureType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stands in for the system's accessibility connection, which Robolectric lacks: it keeps the
 * service info the service reads and writes back in onServiceConnected.
 */
@Implements(AccessibilityService::class)
class ShadowConnectedAccessibilityService : ShadowAccessibilityService() {
    /**
     * Robolectric makes one shadow per service object, so service info written in one test does
     * not carry into another.
     */
    private var info = AccessibilityServiceInfo()
    @Implementation fun getServiceInfo(): AccessibilityServiceInfo = info
    @Implementation fun setServiceInfo(i: AccessibilityServiceInfo) { info = i }
}

/** Gesture SOS, the keep-alive service and the notification channels, MainActivity as host. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowConnectedAccessibilityService::class])
class GestureSosTest {
    /**
     * The empty rule launches nothing itself. The tests that only press keys never start an
     * activity, and the others launch MainActivity through ActivityScenario when they need it.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * The !! makes setup fail at once if the NotificationManager is missing, rather than failing
     * later inside a test.
     */
    private val nm = ctx.getSystemService(NotificationManager::class.java)!!
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        runBlocking {
            // Clearing comes first so that settings from an earlier test, such as a disabled
            // gesture, do not leak into this one.
            ctx.dataStore.edit { it.clear() }
            // A non-empty session token is what counts as signed in here:
            // signedOutUserGetsNoKeepAliveService sets it to null and then expects no service.
            UserPreferencesDataStore(ctx).apply { setLanguage("ro"); saveAuthSessionToken("firebase:u1") }
        }
        // Granted so that the notification assertions run with the permission held.
        shadowOf(ctx).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() { scenario?.close() }

    private fun connectedService(): SOSAccessibilityService =
        Robolectric.setupService(SOSAccessibilityService::class.java).also {
            // setupService runs only the service lifecycle, not the accessibility connection, so
            // the connection callback is called by hand. It is protected, hence the reflection.
            ReflectionHelpers.callInstanceMethod<Unit>(it, "onServiceConnected")
        }

    /** [pairs] times Vol+ and Vol− pressed together, 400 ms apart (key times as on a device up for a while). */
    private fun pressBoth(service: SOSAccessibilityService, pairs: Int) {
        // Worked example for pair i = 2: t = base + 800, Vol+ goes down at t, Vol− goes down at t
        // + 40, and both come up at t + 100.
        val base = SystemClock.uptimeMillis() + 60_000
        repeat(pairs) { i ->
            val t = base + i * 400L
            // Both downs are sent before either up, so the two keys count as held together.
            for ((code, at) in listOf(KeyEvent.KEYCODE_VOLUME_UP to t, KeyEvent.KEYCODE_VOLUME_DOWN to t + 40)) {
                key(service, KeyEvent(at, at, KeyEvent.ACTION_DOWN, code, 0))
            }
            // Each up event keeps downTime t and has eventTime t + 100, so a key is held for 100
            // ms.
            key(service, KeyEvent(t, t + 100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0))
            key(service, KeyEvent(t, t + 100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0))
        }
    }

    private fun key(service: SOSAccessibilityService, e: KeyEvent) {
        // The Boolean the service returns (whether it consumed the key) is ignored.
        ReflectionHelpers.callInstanceMethod<Boolean>(service, "onKeyEvent", ClassParameter.from(KeyEvent::class.java, e))
    }

    /** The SOS alert the service posted, if any. */
    private fun posted(service: SOSAccessibilityService) =
        shadowOf(service.getSystemService(NotificationManager::class.java)).getNotification(1003)

    /** Runs the main looper (the service's coroutines) until [done] or 5 s. */
    private fun <T : Any> idleUntil(done: () -> T?): T? {
        // The deadline is wall-clock time, not the looper's clock.
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            // idle() runs every task already queued on the main looper, including coroutine
            // resumptions the service posted.
            shadowOf(Looper.getMainLooper()).idle()
            done()?.let { return it }
            // Sleeping lets work on other threads finish before the next idle.
            Thread.sleep(20)
        }
        // Returning null after the full 5 s is what the negative tests assert, so each of them
        // takes about 5 s.
        return null
    }

    @Test
    fun fivePairsOfVolumeKeysTriggerSosForASignedInUser() {
        val service = connectedService()
        // serviceAlive must already be true right after connecting, before any key is pressed.
        assertEquals(true, GestureMonitor.serviceAlive.value)
        assertNotNull(nm.getNotificationChannel("sos_alerts"))

        pressBoth(service, 5)
        // nextStartedActivity removes the intent it returns. The !! fails the test if nothing was
        // started within 5 s.
        val started = idleUntil { shadowOf(ctx).nextStartedActivity }!!
        assertEquals(MainActivity.ACTION_TRIGGER_SOS, started.action)
        assertEquals("sos_alerts", posted(service)!!.channelId)

        // The activity opened by the service goes straight into the SOS countdown.
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // The very intent the service started is launched, so the activity sees
        // ACTION_TRIGGER_SOS.
        scenario = ActivityScenario.launch(started)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("SOS se trimite", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        // Cancelled, then the phone turned (the activity made again): no second SOS.
        compose.onNodeWithText("Anulează").performClick()
        // After cancelling, only the plain "SOS" text is waited for, which shows the countdown is
        // gone.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("SOS")).fetchSemanticsNodes().isNotEmpty() }
        // recreate() destroys and rebuilds the activity with the same intent, as a rotation would.
        scenario!!.recreate()
        // waitUntil throws on timeout, so a failed runCatching means the countdown text never came
        // back within 3 s.
        assertFalse(runCatching {
            compose.waitUntil(3_000) { compose.onAllNodes(hasText("SOS se trimite", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }.isSuccess)
    }

    @Test
    fun fourPairsDoNothing() {
        val service = connectedService()
        // Four pairs is one short of the five that trigger the first test.
        pressBoth(service, 4)
        assertNull(idleUntil<Intent> { shadowOf(ctx).nextStartedActivity })
        assertNull(posted(service))
    }

    @Test
    fun disabledGestureDoesNothing() {
        // The gesture is disabled before the service connects, so the service sees it off from the
        // start.
        runBlocking { UserPreferencesDataStore(ctx).setGestureEnabled(GestureType.SIMULTANEOUS_VOLUME_5X, false) }
        val service = connectedService()
        pressBoth(service, 5)
        assertNull(idleUntil<Intent> { shadowOf(ctx).nextStartedActivity })
        assertNull(posted(service))
    }

    @Test
    fun keepAliveServiceRunsInTheForegroundAndStopsWhenTheGestureIsTurnedOff() {
        // A signed-in launch is expected to start the keep-alive service.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        val start = idleUntil { shadowOf(ctx).nextStartedService }!!
        assertEquals(SOSGestureService::class.java.name, start.component!!.className)
        // Robolectric does not run started services by itself, so one is built from the captured
        // intent. Only create() is called, so the foreground notification must already be set in
        // onCreate.
        val service = Robolectric.buildService(SOSGestureService::class.java, start).create().get()
        assertEquals("gesture_service", shadowOf(service).lastForegroundNotification.channelId)
        assertNotNull(nm.getNotificationChannel("gesture_service"))
        assertFalse(shadowOf(service).isForegroundStopped)

        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Settings")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Settings").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        // The first toggleable node on Settings is taken to be the gesture switch. It is scrolled
        // to in case it is off screen.
        compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        // Turning the switch off must produce a stop intent for the same service class.
        val stop = idleUntil { shadowOf(ctx).nextStoppedService }!!
        assertEquals(SOSGestureService::class.java.name, stop.component!!.className)
    }

    @Test
    fun signedOutUserGetsNoKeepAliveService() {
        // With no token, the launch must start no service within 5 s.
        runBlocking { UserPreferencesDataStore(ctx).saveAuthSessionToken(null) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        assertNull(idleUntil<Intent> { shadowOf(ctx).nextStartedService })
    }
}
