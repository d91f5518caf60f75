/*
 * Exercises AuthRepository against a StubServer. setUp clears the DataStore and then points the
 * WebSocket URL at the server. The first test follows sign-up, sign-out, a sign-in that reports a
 * missing profile, saving the profile, and a sign-in that succeeds. The second checks what
 * sign-out clears, the wrong-password message, and a repeated sign-up.
 */
package com.prirotra.sar.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.prirotra.sar.data.local.UserPreferencesDataStore
import com.prirotra.sar.data.local.dataStore
import com.prirotra.sar.data.model.UserProfile
import com.prirotra.sar.stubserver.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = StubServer.start()
    private val store = UserPreferencesDataStore(ctx)
    private val repo = AuthRepository(store)
    /**
     * nanoTime gives each test instance its own address, so accounts never collide.
     */
    private val email = "user${System.nanoTime()}@example.com"

    @Before
    fun setUp() {
        // The clear has to come first, or it would also wipe the server URL set here.
        runBlocking { ctx.dataStore.edit { it.clear() }; store.setServerWsUrl(server.wsUrl) }
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun signUpThenSignInWithIncompleteThenCompleteProfile() = runBlocking {
        assertEquals(AuthResult.Success, repo.signUpWithEmailPassword(email, "secret1"))
        val uid = repo.authUserId.first()
        assertEquals(listOf(true, true, "firebase_email"), listOf(repo.isLoggedIn.first(), repo.profilePending.first(), repo.authProvider.first()))
        assertNotNull(server.account(email))

        repo.signOut()
        val incomplete = repo.signInWithEmailPassword(email, "secret1")
        // NeedsProfile carries the uid stored at sign-up, plus an empty string.
        assertEquals(AuthResult.NeedsProfile(uid, ""), incomplete)

        val profile = UserProfile(fullName = "Ana Pop", phoneNumber = "0700", dateOfBirth = "01.02.1990", gender = "F")
        repo.saveUserProfile(uid, profile)
        // The server stores the profile under the snake-case key full_name.
        assertEquals("Ana Pop", server.profile(email)?.get("full_name")?.jsonPrimitive?.content)
        repo.signOut()
        assertEquals(AuthResult.Success, repo.signInWithEmailPassword(email, "secret1"))
        // After a full sign-in, the local current profile equals the one saved above.
        assertEquals(profile, store.currentProfile())
    }

    @Test
    fun wrongPasswordIsAnErrorAndSignOutClearsTheSession() = runBlocking {
        repo.signUpWithEmailPassword(email, "secret1")
        repo.signOut()
        assertEquals(listOf(false, "", ""), listOf(repo.isLoggedIn.first(), repo.authUserId.first(), repo.authProvider.first()))
        assertEquals(null, repo.currentFirebaseUser)

        // The message is compared in full, so any change to its wording fails this test.
        assertEquals(AuthResult.Error("Email sau parolă incorectă."), repo.signInWithEmailPassword(email, "wrong-pw"))
        assertEquals(false, repo.isLoggedIn.first())
        // The account already exists, so signing up again with the same email is an Error.
        assertTrue(repo.signUpWithEmailPassword(email, "secret1") is AuthResult.Error)
    }
}
