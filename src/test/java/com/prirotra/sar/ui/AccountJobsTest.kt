/*
 * Drives MainActivity's sign-up, code check, sign-in, password reset, Google and profile-setup
 * screens through AppSetup's helpers (click, type, waitForText, waitFor). Results are checked on
 * screen and on the stub server, which holds the mailed codes, accounts and profiles. The
 * RuleChain runs AppSetup before the activity starts, so the app opens with a cleared store aimed
 * at the stub server and nobody signed in. Each test takes a fresh e-mail. Tests that need an
 * existing account create it with AppSetup.account before navigating.
 */
package com.prirotra.sar.ui

import android.accounts.Account
import android.accounts.AccountManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.prirotra.sar.MainActivity
import com.prirotra.sar.ui.AppSetup.Companion.COMPLETE
import com.prirotra.sar.ui.AppSetup.Companion.PASSWORD
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account jobs from MainActivity, against the stub server and Firebase's stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * This is a plain field, not a rule, so JUnit applies it only through the chain and never
     * twice.
     */
    private val setup = AppSetup()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Order matters: setup.before runs before the activity launches, and setup.after runs after it
     * closes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    /** Welcome → Sign in → e-mail screen on LOGIN with [email] carried over. */
    private fun toLogin(email: String) {
        compose.click("Autentifică-te")
        // The address typed here is what later tests see carried over to the e-mail sign-in
        // screen.
        compose.type("Email sau utilizator", email)
        compose.click("Înainte")
        compose.waitForText("Autentifică-te cu adresa de email")
    }

    private fun register(email: String) {
        compose.click("Continuă cu Email")
        compose.type("Email", email)
        compose.type("Parolă", PASSWORD)
        // The confirmation uses the same PASSWORD, so registration fails only on what the test
        // means to check.
        compose.type("Confirmă parola", PASSWORD)
        compose.click("Continuă")
    }

    /** The six boxes are one field: the only one on the verify step. */
    private fun enterCode(code: String) {
        // onNode throws when more than one node matches, so the test first waits until exactly one
        // text field is on screen.
        compose.waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        // Clearing first matters on retries: the field still holds the previous code.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.click("Verifică")
    }

    /**
     * Always returns a code different from the mailed one. If the server's code is "000000" it
     * gives "111111", and for any other code, such as "482913", it gives "000000".
     */
    private fun wrongCode(email: String) = if (setup.server.otpCode(email) == "000000") "111111" else "000000"

    @Test
    fun registerWithMailedCodeThenProfileSetup() {
        val email = setup.newEmail()
        register(email)
        compose.waitForText("Verifică email-ul")
        enterCode(wrongCode(email))
        compose.waitForText("Cod incorect. Verifică și încearcă din nou.")
        // The correct code is accepted even after one wrong try.
        enterCode(setup.server.otpCode(email)!!)
        compose.waitForText("Numele, data nașterii", substring = true)
        // The server account appears only after the code passes. waitFor keeps the looper running
        // while polling.
        compose.waitFor { setup.server.account(email) != null }
    }

    @Test
    fun fiveWrongCodesLockTheCode() {
        val email = setup.newEmail()
        register(email)
        compose.waitForText("Verifică email-ul")
        // Four wrong attempts each show the plain error. The fifth, below, gives the
        // too-many-attempts message instead.
        repeat(4) {
            enterCode(wrongCode(email))
            compose.waitForText("Cod incorect. Verifică și încearcă din nou.")
            compose.onNodeWithText("Cod incorect. Verifică și încearcă din nou.").performClick()
        }
        enterCode(wrongCode(email))
        compose.waitForText("Prea multe încercări greșite. Solicită un cod nou.")
        // Once locked, even the correct code is refused, and the screen stays on the verify step.
        enterCode(setup.server.otpCode(email)!!)
        compose.waitForText("Prea multe încercări. Așteaptă", substring = true)
        compose.onNodeWithText("Verifică email-ul").assertExists()
    }

    @Test
    fun unreachableWorkerFallsBackToSignUpAndLink() {
        // The OTP worker is pointed at an unreachable address before registering, so the code path
        // fails and the app must fall back to a confirmation link.
        runBlocking { setup.prefs.setOtpWorkerUrl("http://127.0.0.1:1") }
        val email = setup.newEmail()
        register(email)
        compose.waitForText("Ți-am trimis un link de confirmare la $email", substring = true)
        // The link message and the profile-setup text are both on screen.
        compose.onNodeWithText("Numele, data nașterii", substring = true).assertExists()
        compose.waitFor { setup.server.account(email) != null }
    }

    @Test
    fun signInWithCompleteProfileGoesHome() {
        val email = setup.newEmail()
        // A COMPLETE profile is stored before signing in, so the app goes to the home screen
        // rather than profile setup.
        runBlocking { setup.account(email, COMPLETE) }
        toLogin(email)
        compose.type("Parolă", PASSWORD)
        compose.click("Intră în cont")
        compose.waitForText("SOS")
        compose.onNodeWithText("Settings").assertExists()
    }

    @Test
    fun signInWithIncompleteProfileGoesToProfileSetup() {
        val email = setup.newEmail()
        // A default UserProfile counts as incomplete, so sign-in leads to profile setup.
        runBlocking { setup.account(email) }
        toLogin(email)
        compose.type("Parolă", PASSWORD)
        compose.click("Intră în cont")
        compose.waitForText("Numele, data nașterii", substring = true)
    }

    @Test
    fun wrongPasswordShowsTheBannerAndABadEmailTheHint() {
        val email = setup.newEmail()
        runBlocking { setup.account(email, COMPLETE) }
        toLogin(email)
        compose.type("Parolă", "greșită1")
        compose.click("Intră în cont")
        compose.waitForText("Email sau parolă incorectă.")
        // The same screen also validates the e-mail field: a value with nothing after the "@"
        // shows the invalid-address hint.
        compose.type("Email", "ion@")
        compose.waitForText("Adresă de email invalidă")
    }

    @Test
    fun forgotPasswordFromSignInAndFromTheEmailScreen() {
        val email = setup.newEmail()
        runBlocking { setup.account(email) }
        compose.click("Autentifică-te")
        compose.type("Email sau utilizator", email)
        // The two ways in use different labels: "Am uitat parola?" on the sign-in entry and "Ai
        // uitat parola?" on the e-mail screen.
        compose.click("Am uitat parola?")
        compose.click("Trimite link de resetare")
        compose.waitForText("Email trimis!")
        compose.click("Înapoi la autentificare")
        compose.click("Ai uitat parola?")
        compose.click("Trimite link de resetare")
        compose.waitForText("Email trimis!")
    }

    @Test
    fun googleSignInWithTheDeviceAccountLeadsToProfileSetup() {
        // A "com.google" account is added to Robolectric's AccountManager, and the Google sign-in
        // is expected to pick it up.
        shadowOf(AccountManager.get(setup.ctx)).addAccount(Account("ana@gmail.com", "com.google"))
        compose.click("Continuă cu Google")
        compose.waitForText("Numele, data nașterii", substring = true)
        // The server must end up with an account for that device address.
        compose.waitFor { setup.server.account("ana@gmail.com") != null }
    }

    @Test
    fun googleSignInWithoutAGoogleAccountEndsInTheBanner() {
        // With no Google account on the device, the sign-in ends in the banner below.
        compose.click("Continuă cu Google")
        compose.waitForText("Autentificarea Google a eșuat. Asigură-te că ai un cont Google pe dispozitiv.")
    }

    @Test
    fun profileSetupIsSavedSyncedAndLeadsHome() {
        val email = setup.newEmail()
        // The user is already signed in and has a profile still pending, so the app opens straight
        // on profile setup.
        runBlocking { setup.account(email, signedIn = true); setup.prefs.setProfilePending(true) }
        compose.type("Nume complet *", "Ana Pop")
        // "Finalizare" stays disabled until the date, gender and phone are also given.
        compose.onNodeWithText("Finalizare").assertIsNotEnabled()
        compose.click("Alege data (zz.ll.aaaa)")
        // Accepts the date picker's preselected date.
        compose.click("OK")
        compose.click("Feminin")
        compose.type("Număr de telefon *", "0722 333 444")
        compose.click("Finalizare")
        compose.waitForText("SOS")
        assertEquals("Ana Pop", runBlocking { setup.prefs.currentProfile() }.fullName)
        compose.waitFor { setup.server.profile(email) != null }
        // The server profile is JSON, and a string element prints with its quotes, hence the
        // escaped quotes.
        assertEquals("\"0722 333 444\"", setup.server.profile(email)!!["phone"].toString())
        // Finishing setup must also clear the pending flag.
        assertEquals(false, runBlocking { setup.prefs.profilePending.first() })
    }
}
