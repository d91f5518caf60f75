package com.prirotra.sar.ui.screens.sos

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.prirotra.sar.MainActivity
import com.prirotra.sar.stubserver.StubServer
import com.prirotra.sar.ui.AppSetup
import com.prirotra.sar.ui.AppSetup.Companion.COMPLETE
import com.prirotra.sar.ui.waitForText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 6: the SOS jobs from MainActivity (Home → SOS) against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SOSJobsTest {
    private lateinit var email: String
    private val setup = AppSetup {
        email = newEmail()
        prefs.setCountdownSeconds(3)
        account(email, COMPLETE, signedIn = true)
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    private val server: StubServer get() = setup.server
    private val locations get() = shadowOf(setup.ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /** Lets [seconds] of the app's clock pass (countdowns, timeouts), a second at a time. */
    private fun tick(seconds: Int) = repeat(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitForIdle()
    }

    /** Waits for [done], letting the app's clock run as it waits. */
    private fun await(seconds: Int = 15, done: () -> Boolean) {
        repeat(seconds * 5) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.waitForIdle()
            Thread.sleep(20)
        }
        assertTrue("condition not met", done())
    }

    private fun fix(lat: Double, lon: Double) = locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; time = System.currentTimeMillis(); accuracy = 5f
    })

    private fun click(text: String) {
        compose.waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    /** Home → SOS, countdown over: the chat the server opened for it. */
    private fun sendSos(): StubServer.Chat {
        click("SOS")
        compose.waitForText("SOS se trimite în 3 secunde")
        tick(3)
        await { server.chats().isNotEmpty() }
        compose.waitForText("SOS trimis. Scrie detalii sau apasă microfon.")
        return server.chats().single()
    }

    @Test
    fun countdownThenSosWithProfileAndLocation() {
        locations.setLocationEnabled(true)
        fix(45.7489, 21.2087)
        val chat = sendSos()
        assertEquals("Ion Pop", chat.username)
        assertEquals("0712345678", chat.profile["phone"].toString().trim('"'))
        assertEquals(45.7489, chat.lat!!, 1e-6)
        assertEquals(21.2087, chat.lon!!, 1e-6)
    }

    @Test
    fun lateLocationFollowsTheSos() {
        locations.setLocationEnabled(true)
        val chat = sendSos()
        assertNull(chat.lat)
        fix(44.4268, 26.1025)
        await { chat.lat != null }
        assertEquals(44.4268, chat.lat!!, 1e-6)
    }

    @Test
    fun cancelCountdownReturnsHome() {
        click("SOS")
        click("Anulează")
        compose.waitForText("SOS")
        tick(5)
        assertTrue(compose.onAllNodes(hasText("SOS se trimite", substring = true)).fetchSemanticsNodes().isEmpty())
        assertTrue(server.chats().isEmpty())
    }
}
