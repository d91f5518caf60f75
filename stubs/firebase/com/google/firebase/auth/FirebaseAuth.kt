/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), a sign-in service not
 * served here. It keeps accounts in memory for the life of the process and has only the members the
 * app calls: create / sign in with email and password, sign in with a Google credential, password
 * reset and email verification mails (no mail can be sent: they are written to the log), the current
 * user and sign-out. Calls return play-services Tasks that are already complete; failures carry the
 * messages the real service gives, which AuthRepository turns into the texts the app shows.
 */
package com.google.firebase.auth

import android.util.Base64
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import org.json.JSONObject

class FirebaseAuthException(message: String) : Exception(message)

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    fun sendEmailVerification(): Task<Void?> {
        Log.i("FirebaseAuth", "verification link for $email")
        return Tasks.forResult(null)
    }
}

class AdditionalUserInfo internal constructor(val isNewUser: Boolean)

class AuthResult internal constructor(val user: FirebaseUser?, val additionalUserInfo: AdditionalUserInfo?)

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

class FirebaseAuth private constructor() {

    private class Account(val user: FirebaseUser, val password: String?)

    private val accounts = mutableMapOf<String, Account>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = result {
        val key = checkEmail(email)
        if (password.length < 6) fail("WEAK_PASSWORD: password should be at least 6 characters")
        if (key in accounts) fail("The email address is already in use by another account.")
        val user = FirebaseUser(newUid(), email.trim())
        accounts[key] = Account(user, password)
        signedIn(user, isNew = true)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = result {
        val account = accounts[checkEmail(email)]
        if (account == null || account.password != password)
            fail("INVALID_LOGIN_CREDENTIALS: the supplied auth credential is incorrect")
        signedIn(account.user, isNew = false)
    }

    /** The Google ID token's payload (a JWT) names the account; its first sign-in creates it. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = result {
        val claims = credential.idToken?.split('.')?.getOrNull(1)
            ?.let { runCatching { JSONObject(String(Base64.decode(it, Base64.URL_SAFE))) }.getOrNull() }
            ?: fail("The supplied auth credential is malformed or has expired.")
        val email = claims.optString("email")
        val key = checkEmail(email)
        val existing = accounts[key]
        val user = existing?.user ?: FirebaseUser(newUid(), email).also { accounts[key] = Account(it, null) }
        signedIn(user, isNew = existing == null)
    }

    fun sendPasswordResetEmail(email: String): Task<Void?> = result {
        if (checkEmail(email) !in accounts) fail("USER_NOT_FOUND: no such user")
        Log.i("FirebaseAuth", "password reset link for $email")
        null
    }

    fun signOut() {
        currentUser = null
    }

    private fun signedIn(user: FirebaseUser, isNew: Boolean): AuthResult {
        currentUser = user
        return AuthResult(user, AdditionalUserInfo(isNew))
    }

    private fun checkEmail(email: String): String {
        val e = email.trim().lowercase()
        if (!EMAIL.matches(e)) fail("The email address is badly formatted.")
        return e
    }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    private fun fail(message: String): Nothing = throw FirebaseAuthException(message)

    private fun <T> result(block: () -> T): Task<T> =
        try { Tasks.forResult(synchronized(this) { block() }) } catch (e: Exception) { Tasks.forException(e) }

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
