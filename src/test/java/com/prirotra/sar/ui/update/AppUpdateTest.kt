/*
 * Checks MainActivity's in-app update flow against a release the StubServer publishes: the offer
 * dialog, the download, the SHA-256 check, the detour for install permission and the installer
 * intent. setUp clears FileProvider's static cache and the preferences, then writes Romanian and
 * the server address. Each test publishes a release, launches the activity and watches the dialogs
 * and the intents the activity starts through Robolectric's shadow. The fake package is 300 000
 * bytes of a repeating pattern whose hash is compared with the file that was downloaded.
 */
package com.prirotra.sar.ui.update

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prirotra.sar.MainActivity
import com.prirotra.sar.data.local.UserPreferencesDataStore
import com.prirotra.sar.data.local.dataStore
import com.prirotra.sar.stubserver.StubServer
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update feed on the app's own server, through MainActivity's UpdateHost. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /**
     * An empty rule, because launch starts the activity through ActivityScenario, sometimes with a
     * custom intent.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = StubServer.start()
    /**
     * Each byte is its index modulo 251, so the content is not uniform and a file that is cut
     * short or changed has a different hash.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    /**
     * Set only by launch; tearDown checks isInitialized, so a test that fails before launching
     * does not fail again on close.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        // FileProvider keeps each authority's roots in a static map; every Robolectric test has
        // its own cache folder, so the roots of an earlier test must not be reused.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        // Preferences are cleared, then only the language and server address are written, so the
        // app goes straight to its normal start.
        runBlocking {
            ctx.dataStore.edit { it.clear() }
            UserPreferencesDataStore(ctx).apply { setLanguage("ro"); setServerWsUrl(server.wsUrl) }
        }
    }

    @After
    fun tearDown() {
        if (::scenario.isInitialized) scenario.close()
        server.shutdown()
    }

    private fun launch(intent: Intent = Intent(ctx, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each started activity is
     * seen once; null means nothing was started.
     */
    private fun nextStarted(): Intent? {
        var next: Intent? = null
        scenario.onActivity { next = shadowOf(it).nextStartedActivity }
        return next
    }

    private fun waitForStarted(): Intent {
        var next: Intent? = null
        // Polls up to 10 seconds for the next started activity and fails the test if none comes.
        compose.waitUntil(10_000) { next = nextStarted(); next != null }
        return next!!
    }

    /** Gives the check on start time to answer, then expects no dialog. */
    private fun assertNoDialog() {
        // 1.5 seconds of real time lets the check made on start reach the server and answer before
        // dialogs are counted.
        Thread.sleep(1500)
        compose.waitForIdle()
        compose.onAllNodes(isDialog()).assertCountEquals(0)
    }

    private fun accept() {
        waitForText("Actualizare disponibilă")
        compose.onNodeWithText("Actualizează acum").performClick()
    }

    @Test
    fun newerReleaseIsOfferedDownloadedCheckedAndHandedToTheInstaller() {
        // Install permission is granted and version code 2 is published, above the version 1 that
        // the next test shows is not offered.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        server.publishUpdate(2, "2.0", "Reparații", apk)
        launch()
        accept()

        val install = waitForStarted()
        // The installer intent must view an APK through the app's FileProvider authority with read
        // access granted.
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.prirotra.sar.fileprovider", install.data!!.authority)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The URI's last segment names the file in the updates folder of the cache, whose hash
        // must equal the published package's.
        val file = File(ctx.cacheDir, "updates/" + install.data!!.lastPathSegment)
        assertEquals(sha(apk), sha(file.readBytes()))
        // Once the installer is started, no dialog remains.
        compose.onAllNodes(isDialog()).assertCountEquals(0)
    }

    @Test
    fun sameVersionAsInstalledIsNotOffered() {
        server.publishUpdate(1, "1.0", "", apk)
        launch()
        assertNoDialog()
    }

    @Test
    fun withoutInstallPermissionTheUserAllowsItThenTheInstallerStarts() {
        // Without permission, accepting must first ask for it and send the user to this package's
        // unknown-sources settings page.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
        server.publishUpdate(2, "2.0", "", apk)
        launch()
        accept()
        waitForText("Permisiune necesară")
        compose.onNodeWithText("Permite").performClick()
        val allow = waitForStarted()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.action)
        assertEquals("package:" + ctx.packageName, allow.dataString)

        // Back from the settings page with the permission granted: the installer follows.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        // STARTED then RESUMED acts like coming back from settings, and the resumed activity must
        // then start the installer.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(Intent.ACTION_VIEW, waitForStarted().action)
    }

    @Test
    fun wrongChecksumFailsWithRetryAndDismissClosesIt() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        // The feed announces a hash of other bytes, so the downloaded file fails the check;
        // retrying fails again, and dismissing closes the dialog without starting anything.
        server.publishUpdate(2, "2.0", "", apk, sha256 = sha(byteArrayOf(1, 2, 3)))
        launch()
        accept()
        waitForText("Actualizarea a eșuat")
        compose.onNodeWithText("Fișierul descărcat nu e complet. Încearcă din nou.").assertExists()
        compose.onNodeWithText("Reîncearcă").performClick()
        waitForText("Actualizarea a eșuat")
        compose.onNodeWithText("Renunță").performClick()
        compose.waitForIdle()
        compose.onAllNodes(isDialog()).assertCountEquals(0)
        assertNull(nextStarted())
    }

    @Test
    fun failedDownloadOffersRetry() {
        // The file request answers 500, and the failure message must quote that code and offer a
        // retry.
        server.publishUpdate(2, "2.0", "", apk, fileStatus = 500)
        launch()
        accept()
        waitForText("Serverul nu a dat fișierul (cod 500).")
        compose.onNodeWithText("Reîncearcă").assertExists()
    }

    @Test
    fun noOfferWhileAnSosTriggerIsPending() {
        // Signed out, language not picked yet: the trigger waits for the nav host, so does the offer.
        runBlocking {
            // Clearing again drops the language written in setUp, so the app opens on the language
            // picker and the trigger waits.
            ctx.dataStore.edit { it.clear() }
            UserPreferencesDataStore(ctx).setServerWsUrl(server.wsUrl)
        }
        server.publishUpdate(2, "2.0", "", apk)
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // Launched with the trigger action on a locked phone.
        launch(Intent(ctx, MainActivity::class.java).setAction(MainActivity.ACTION_TRIGGER_SOS))
        waitForText("Română")
        assertNoDialog()

        // Once the picker hands over to the nav host, the trigger is taken and the offer appears.
        compose.onNodeWithText("Română").performClick()
        waitForText("Actualizare disponibilă")
    }

    /**
     * Lowercase hex, two digits per byte, so a SHA-256 digest becomes 64 characters; the byte 0x0a
     * becomes "0a".
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
}
