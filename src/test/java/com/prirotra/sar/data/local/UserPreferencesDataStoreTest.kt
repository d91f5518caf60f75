/*
 * Checks that the UserPreferencesDataStore setters persist. Values are written through one
 * instance and read through a fresh one, so a pass cannot come from fields the first instance
 * holds. The @Before step empties the shared preferences DataStore, so each test starts with no
 * keys. The second test covers per-user profile slots and how currentProfile chooses between a
 * user's own slot and the global slot.
 */
package com.prirotra.sar.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.prirotra.sar.data.model.EmergencyContact
import com.prirotra.sar.data.model.GestureType
import com.prirotra.sar.data.model.UserProfile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPreferencesDataStoreTest {

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun clear() {
        // ctx.dataStore belongs to the application, so without this clear one test's keys would be
        // read by the next.
        runBlocking { ctx.dataStore.edit { it.clear() } }
    }

    @Test
    fun everySettingIsWrittenAndReadBackThroughANewStore() = runBlocking {
        with(UserPreferencesDataStore(ctx)) {
            setServerHost("10.0.2.2"); setServerPort(9000); setServerWsUrl("ws://127.0.0.1:8080")
            setOtpWorkerUrl("http://127.0.0.1:8080"); setCountdownSeconds(7); setLanguage("ro")
            setSoundEnabled(false); setDarkTheme(false); setGestureEnabled(GestureType.SIMULTANEOUS_VOLUME_5X, false)
            setProfilePending(false)
            saveAuthSessionToken("firebase:u1"); saveAuthProvider("firebase_email"); saveAuthUserId("u1")
        }
        // A second instance over the same context, so each read below must come from stored data.
        with(UserPreferencesDataStore(ctx)) {
            // languageChosen is never set directly, yet it is expected to be true: in this run
            // only setLanguage("ro") can have set it.
            assertEquals(listOf("10.0.2.2", 9000, "ws://127.0.0.1:8080", "http://127.0.0.1:8080", 7, "ro", true),
                listOf(serverHost.first(), serverPort.first(), serverWsUrl.first(), otpWorkerUrl.first(),
                    countdownSeconds.first(), language.first(), languageChosen.first()))
            assertEquals(listOf(false, false, false), listOf(soundEnabled.first(), darkTheme.first(),
                gestureSettings.first().getValue(GestureType.SIMULTANEOUS_VOLUME_5X)))
            assertEquals(false, profilePending.first())
            assertEquals(listOf("firebase:u1", "firebase_email", "u1"),
                listOf(authSessionToken.first(), authProvider.first(), authUserId.first()))
            saveAuthSessionToken(null); saveAuthProvider(null); saveAuthUserId(null)
            // Saving null clears the three auth values, and each then reads back as an empty
            // string rather than null.
            assertEquals(listOf("", "", ""), listOf(authSessionToken.first(), authProvider.first(), authUserId.first()))
        }
    }

    @Test
    fun profilesArePerUserAndCurrentProfilePrefersAFilledUserSlot() = runBlocking {
        val store = UserPreferencesDataStore(ctx)
        val ana = UserProfile(fullName = "Ana", phoneNumber = "0700", emergencyContacts = listOf(EmergencyContact(name = "Ion")))
        store.saveUserProfileForUser("a", ana)
        store.saveUserProfileForUser("b", UserProfile(bloodType = "A+"))
        // Reads "a" through a new instance after "b" was saved, showing that writing one user's
        // slot leaves the other's intact.
        assertEquals(ana, UserPreferencesDataStore(ctx).userProfileFlow("a").first())
        assertEquals("A+", store.userProfileFlow("b").first().bloodType)

        store.saveAuthUserId("a")
        assertEquals(ana, store.currentProfile())
        // b's own slot has neither name nor phone: the global slot (b's, written last) is used
        store.saveAuthUserId("b")
        assertEquals("A+", store.currentProfile().bloodType)
        // saveUserProfile writes the global slot. B's own slot still has neither name nor phone,
        // so currentProfile now returns "Global", while a's slot below is unchanged.
        store.saveUserProfile(UserProfile(fullName = "Global"))
        assertEquals("Global", store.currentProfile().fullName)
        assertEquals(ana, store.userProfileFlow("a").first())
    }
}
