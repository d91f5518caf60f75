package com.prirotra.sar.ui

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.prirotra.sar.data.local.UserPreferencesDataStore
import com.prirotra.sar.data.local.dataStore
import com.prirotra.sar.data.model.UserProfile
import com.prirotra.sar.stubserver.StubServer
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * Runs before MainActivity starts (outer rule): a stub server on a free port, a cleared app store
 * pointed at it (server and OTP worker), nobody signed in; then [seed]. Shuts the server after.
 */
class AppSetup(private val chooseLanguage: Boolean = true, private val seed: suspend AppSetup.() -> Unit = {}) : ExternalResource() {
    val ctx: Application = ApplicationProvider.getApplicationContext()
    val prefs get() = UserPreferencesDataStore(ctx)
    lateinit var server: StubServer

    override fun before() {
        server = StubServer.start()
        // No platform credential service, as on a device without one: Credential Manager then asks
        // the account-picker stand-in (Robolectric's own service never answers).
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        FirebaseAuth.getInstance().signOut()
        runBlocking {
            ctx.dataStore.edit { it.clear() }
            prefs.apply { if (chooseLanguage) setLanguage("ro"); setServerWsUrl(server.wsUrl); setOtpWorkerUrl(server.httpUrl) }
            seed()
        }
    }

    override fun after() = server.shutdown()

    /** A fresh e-mail: Firebase's stand-in keeps its accounts for the whole run. */
    fun newEmail() = "user${counter.incrementAndGet()}.${System.nanoTime()}@example.ro"

    /**
     * Creates a Firebase account with [profile] stored for it; [signedIn] leaves it signed in as a
     * finished sign-up would, else signed out.
     */
    suspend fun account(email: String, profile: UserProfile = UserProfile(), signedIn: Boolean = false) {
        val user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PASSWORD).result.user!!
        prefs.saveUserProfileForUser(user.uid, profile)
        if (!signedIn) return FirebaseAuth.getInstance().signOut()
        prefs.apply { saveAuthProvider("firebase_email"); saveAuthUserId(user.uid); saveAuthSessionToken("firebase:${user.uid}") }
    }

    companion object {
        private val counter = AtomicInteger()
        const val PASSWORD = "parola123"
        val COMPLETE = UserProfile(fullName = "Ion Pop", phoneNumber = "0712345678", dateOfBirth = "01.02.1990", gender = "male")
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, ms: Long = 10_000) =
    waitUntil(ms) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Waits for a condition outside the UI, letting the app's clock and main looper (the view models' coroutines) run meanwhile. */
fun ComposeTestRule.waitFor(ms: Long = 10_000, check: () -> Boolean) =
    waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); waitForIdle(); check() }

/** Waits for [text], scrolls to it where it scrolls, and clicks it. */
fun ComposeTestRule.click(text: String) {
    waitForText(text)
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
}

/** Replaces the text of the field labelled [label]. */
fun ComposeTestRule.type(label: String, text: String) {
    waitForText(label)
    onNode(hasText(label) and hasSetTextAction()).apply { runCatching { performScrollTo() }; performTextClearance(); performTextInput(text) }
}
