/*
 * Tests the Settings screen through MainActivity against the stub server. Each test starts signed
 * in with a COMPLETE profile, a 3 s countdown and fine location granted. The tests change profile
 * fields, contacts, the photo, the gesture switch, the server URL, sign-out, the countdown, sound,
 * theme and language. Each change is checked in stored preferences, on the server, or through
 * started and stopped services. The until helper reads suspend preference flows while waitFor
 * keeps the main looper running.
 */
package com.prirotra.sar.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.firebase.auth.FirebaseAuth
import com.prirotra.sar.MainActivity
import com.prirotra.sar.data.model.GestureType
import com.prirotra.sar.service.SOSGestureService
import com.prirotra.sar.ui.AppSetup.Companion.COMPLETE
import com.prirotra.sar.ui.i18n.Lang
import com.prirotra.sar.util.SoundFeedback
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings jobs from MainActivity (bottom bar → Settings), against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * JUnit makes a new instance for each test, and nanoTime keeps the address unique across the
     * run.
     */
    private val email = "setari.${System.nanoTime()}@example.ro"
    private val setup = AppSetup {
        // The short countdown set here is raised to 12 in
        // countdownSoundThemeAndLanguageApplyAtOnce.
        prefs.setCountdownSeconds(3)
        account(email, COMPLETE, signedIn = true)
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    /**
     * A toggleable row is matched by its own text, so a label that also appears elsewhere cannot
     * be clicked by mistake.
     */
    private fun toggle(text: String) =
        compose.onNode(isToggleable() and hasText(text)).performScrollTo().performClick()

    /**
     * runBlocking lets a suspend check such as flow.first() run inside waitFor's polling.
     */
    private fun until(check: suspend () -> Boolean) = compose.waitFor { runBlocking { check() } }

    private fun openSettings() {
        compose.click("Settings")
        compose.waitForText("Setări")
    }

    @Test
    fun editedProfileIsSavedAndSentWithTheNextSos() {
        openSettings()
        compose.click("Editează")
        compose.type("Telefon", "0799111222")
        compose.click("Salvează")
        compose.waitForText("Profil salvat cu succes")
        // The saving indicator must be gone once the success message shows.
        compose.onNodeWithText("Se salvează...").assertDoesNotExist()
        assertEquals("0799111222", runBlocking { setup.prefs.currentProfile() }.phoneNumber)
        // Location is turned on and a GPS fix is supplied so that the SOS can be sent with a
        // position.
        shadowOf(setup.ctx.getSystemService(LocationManager::class.java)).apply {
            setLocationEnabled(true)
            simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.75; longitude = 21.2; time = System.currentTimeMillis(); accuracy = 5f })
        }
        compose.click("Home")
        compose.click("SOS")
        // The wait allows 30 s, longer than the default, for a chat on the server whose profile
        // carries the edited phone.
        compose.waitFor(30_000) { setup.server.chats().any { it.profile["phone"]?.jsonPrimitive?.content == "0799111222" } }
    }

    @Test
    fun emergencyContactIsAddedAndRemoved() {
        openSettings()
        compose.type("Nume", "Maria Pop")
        compose.type("Telefon contact urgență", "0733444555")
        compose.click("Adaugă contact")
        // The contact must be stored with both name and phone.
        until { setup.prefs.currentProfile().emergencyContacts.any { it.name == "Maria Pop" && it.phone == "0733444555" } }
        compose.click("Șterge")
        until { setup.prefs.currentProfile().emergencyContacts.isEmpty() }
        // The removed contact must also disappear from the screen.
        compose.onNodeWithText("Maria Pop").assertDoesNotExist()
    }

    @Test
    fun profilePhotoIsUploadedShownOnTheNextVisitAndRemoved() {
        val picked = Uri.parse("content://media/picker/0/1")
        // A 600×400 solid blue bitmap is encoded as PNG to serve as the picked image.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Reading the picker Uri through the content resolver now returns those PNG bytes.
        shadowOf(setup.ctx.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(png) }
        openSettings()
        compose.click("Poză")
        val activity = shadowOf(compose.activity)
        // Answers the activity the "Poză" click started for a result with RESULT_OK and the Uri,
        // as a picker would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        compose.waitFor { setup.server.photo(email) != null }
        // This matches a content description that is exactly "Poză", which is the shown image, not
        // the button text of the same word.
        compose.waitFor { compose.onAllNodes(SemanticsMatcher.expectValue(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription, listOf("Poză"))).fetchSemanticsNodes().isNotEmpty() }

        compose.click("Home")
        openSettings()
        // On a fresh visit, the photo must show again from what was stored.
        compose.waitFor { runCatching { compose.onNodeWithContentDescription("Poză").assertExists() }.isSuccess }
        // The visit also reloads the photo from the server in the background: let that finish first.
        Thread.sleep(500)
        compose.waitForIdle()
        compose.click("Șterge")
        // Deleting must remove the photo on the server before it goes from the screen.
        compose.waitFor { setup.server.photo(email) == null }
        compose.waitFor { runCatching { compose.onNodeWithContentDescription("Poză").assertDoesNotExist() }.isSuccess }
    }

    @Test
    fun gestureSwitchIsStoredAndStopsAndStartsTheGestureService() {
        openSettings()
        val app = shadowOf(setup.ctx)
        // The switch is found by the gesture's own label, as the UI shows it.
        val label = GestureType.SIMULTANEOUS_VOLUME_5X.label
        toggle(label)
        until { setup.prefs.gestureSettings.first()[GestureType.SIMULTANEOUS_VOLUME_5X] == false }
        // Turning the gesture off must stop SOSGestureService.
        compose.waitFor { app.nextStoppedService?.component?.className == SOSGestureService::class.java.name }
        // Drains earlier start intents, such as the one from launch, so the next check sees only
        // the restart.
        while (app.nextStartedService != null) Unit
        toggle(label)
        until { setup.prefs.gestureSettings.first()[GestureType.SIMULTANEOUS_VOLUME_5X] == true }
        // Turning it back on must start the service again.
        compose.waitFor { app.nextStartedService?.component?.className == SOSGestureService::class.java.name }
    }

    @Test
    fun typedServerUrlIsStoredConnectsAndDisconnects() {
        // An empty URL means the app starts with no server, so connecting depends only on the
        // typed value.
        runBlocking { setup.prefs.setServerWsUrl("") }
        openSettings()
        compose.type("Server (https://… sau wss://…)", setup.server.wsUrl)
        compose.click("Conectează")
        // The typed URL must be stored before the status reads connected.
        until { setup.prefs.serverWsUrl.first() == setup.server.wsUrl }
        compose.waitForText("Conectat")
        compose.click("Deconectează")
        compose.waitForText("Deconectat")
    }

    @Test
    fun signOutReturnsToWelcomeWithTheBackStackCleared() {
        openSettings()
        compose.click("Deconectare")
        compose.waitForText("Continuă cu Email")
        // Sign-out must clear both the Firebase user and the stored session token.
        until { FirebaseAuth.getInstance().currentUser == null && setup.prefs.authSessionToken.first().isEmpty() }
        // With the back stack cleared, pressing back on the welcome screen finishes the activity.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitFor { compose.activity.isFinishing }
    }

    @Test
    fun countdownSoundThemeAndLanguageApplyAtOnce() {
        openSettings()
        // The slider is found by its SetProgress action and set to 12 directly.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        until { setup.prefs.countdownSeconds.first() == 12 }
        compose.waitForText("Countdown înainte de trimitere SOS: 12s")

        toggle("Sunet și vibrații SOS")
        // SoundFeedback.enabled is global state that the switch is expected to flip.
        compose.waitFor { !SoundFeedback.enabled }

        toggle("Temă întunecată")
        // Once dark is off, the label switches to "Temă deschisă".
        compose.waitForText("Temă deschisă")
        until { !setup.prefs.darkTheme.first() }

        compose.click("English")
        compose.waitForText("Sign out")
        // Lang.code is global and must already be "en".
        assertEquals("en", Lang.code)
        // Turns sound back on, since SoundFeedback.enabled outlives this test.
        SoundFeedback.enabled = true
    }
}
