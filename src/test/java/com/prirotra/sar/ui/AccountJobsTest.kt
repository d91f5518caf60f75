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

/** Issue 5: the account jobs from MainActivity, against the stub server and Firebase's stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val setup = AppSetup()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    private fun click(text: String) {
        compose.waitForText(text)
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun type(label: String, text: String) {
        compose.waitForText(label)
        compose.onNode(hasText(label) and hasSetTextAction()).performTextClearance()
        compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)
    }

    /** Welcome → Sign in → e-mail screen on LOGIN with [email] carried over. */
    private fun toLogin(email: String) {
        click("Autentifică-te")
        type("Email sau utilizator", email)
        click("Înainte")
        compose.waitForText("Autentifică-te cu adresa de email")
    }

    private fun register(email: String) {
        click("Continuă cu Email")
        type("Email", email)
        type("Parolă", PASSWORD)
        type("Confirmă parola", PASSWORD)
        click("Continuă")
    }

    /** The six boxes are one field: the only one on the verify step. */
    private fun enterCode(code: String) {
        compose.waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(code)
        click("Verifică")
    }

    private fun wrongCode(email: String) = if (setup.server.otpCode(email) == "000000") "111111" else "000000"

    @Test
    fun registerWithMailedCodeThenProfileSetup() {
        val email = setup.newEmail()
        register(email)
        compose.waitForText("Verifică email-ul")
        enterCode(wrongCode(email))
        compose.waitForText("Cod incorect. Verifică și încearcă din nou.")
        enterCode(setup.server.otpCode(email)!!)
        compose.waitForText("Numele, data nașterii", substring = true)
        compose.waitFor { setup.server.account(email) != null }
    }

    @Test
    fun fiveWrongCodesLockTheCode() {
        val email = setup.newEmail()
        register(email)
        compose.waitForText("Verifică email-ul")
        repeat(4) {
            enterCode(wrongCode(email))
            compose.waitForText("Cod incorect. Verifică și încearcă din nou.")
            compose.onNodeWithText("Cod incorect. Verifică și încearcă din nou.").performClick()
        }
        enterCode(wrongCode(email))
        compose.waitForText("Prea multe încercări greșite. Solicită un cod nou.")
        enterCode(setup.server.otpCode(email)!!)
        compose.waitForText("Prea multe încercări. Așteaptă", substring = true)
        compose.onNodeWithText("Verifică email-ul").assertExists()
    }

    @Test
    fun unreachableWorkerFallsBackToSignUpAndLink() {
        runBlocking { setup.prefs.setOtpWorkerUrl("http://127.0.0.1:1") }
        val email = setup.newEmail()
        register(email)
        compose.waitForText("Ți-am trimis un link de confirmare la $email", substring = true)
        compose.onNodeWithText("Numele, data nașterii", substring = true).assertExists()
        compose.waitFor { setup.server.account(email) != null }
    }

    @Test
    fun signInWithCompleteProfileGoesHome() {
        val email = setup.newEmail()
        runBlocking { setup.account(email, COMPLETE) }
        toLogin(email)
        type("Parolă", PASSWORD)
        click("Intră în cont")
        compose.waitForText("SOS")
        compose.onNodeWithText("Settings").assertExists()
    }

    @Test
    fun signInWithIncompleteProfileGoesToProfileSetup() {
        val email = setup.newEmail()
        runBlocking { setup.account(email) }
        toLogin(email)
        type("Parolă", PASSWORD)
        click("Intră în cont")
        compose.waitForText("Numele, data nașterii", substring = true)
    }

    @Test
    fun wrongPasswordShowsTheBannerAndABadEmailTheHint() {
        val email = setup.newEmail()
        runBlocking { setup.account(email, COMPLETE) }
        toLogin(email)
        type("Parolă", "greșită1")
        click("Intră în cont")
        compose.waitForText("Email sau parolă incorectă.")
        type("Email", "ion@")
        compose.waitForText("Adresă de email invalidă")
    }

    @Test
    fun forgotPasswordFromSignInAndFromTheEmailScreen() {
        val email = setup.newEmail()
        runBlocking { setup.account(email) }
        click("Autentifică-te")
        type("Email sau utilizator", email)
        click("Am uitat parola?")
        click("Trimite link de resetare")
        compose.waitForText("Email trimis!")
        click("Înapoi la autentificare")
        click("Ai uitat parola?")
        click("Trimite link de resetare")
        compose.waitForText("Email trimis!")
    }

    @Test
    fun googleSignInWithTheDeviceAccountLeadsToProfileSetup() {
        shadowOf(AccountManager.get(setup.ctx)).addAccount(Account("ana@gmail.com", "com.google"))
        click("Continuă cu Google")
        compose.waitForText("Numele, data nașterii", substring = true)
        compose.waitFor { setup.server.account("ana@gmail.com") != null }
    }

    @Test
    fun googleSignInWithoutAGoogleAccountEndsInTheBanner() {
        click("Continuă cu Google")
        compose.waitForText("Autentificarea Google a eșuat. Asigură-te că ai un cont Google pe dispozitiv.")
    }

    @Test
    fun profileSetupIsSavedSyncedAndLeadsHome() {
        val email = setup.newEmail()
        runBlocking { setup.account(email, signedIn = true); setup.prefs.setProfilePending(true) }
        type("Nume complet *", "Ana Pop")
        compose.onNodeWithText("Finalizare").assertIsNotEnabled()
        click("Alege data (zz.ll.aaaa)")
        click("OK")
        click("Feminin")
        type("Număr de telefon *", "0722 333 444")
        click("Finalizare")
        compose.waitForText("SOS")
        assertEquals("Ana Pop", runBlocking { setup.prefs.currentProfile() }.fullName)
        compose.waitFor { setup.server.profile(email) != null }
        assertEquals("\"0722 333 444\"", setup.server.profile(email)!!["phone"].toString())
        assertEquals(false, runBlocking { setup.prefs.profilePending.first() })
    }
}
