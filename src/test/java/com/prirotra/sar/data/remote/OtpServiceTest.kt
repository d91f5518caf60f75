/*
 * Starts a StubServer and points the OTP worker URL at its HTTP address. OtpService then sends a
 * code to one address, and a wrong code and the right one are verified in turn. The finally block
 * shuts the server down even when an assert fails.
 */
package com.prirotra.sar.data.remote

import com.prirotra.sar.data.local.UserPreferencesDataStore
import com.prirotra.sar.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The OTP code mailed by the worker (the stub server) is accepted; another code is not. */
@RunWith(RobolectricTestRunner::class)
class OtpServiceTest {
    @Test
    fun sendThenVerifyRightAndWrongCode() = runBlocking {
        val server = StubServer.start()
        try {
            val prefs = UserPreferencesDataStore(RuntimeEnvironment.getApplication())
            prefs.setOtpWorkerUrl(server.httpUrl)
            val otp = OtpService(prefs)
            assertTrue(otp.sendOtp("ana@example.ro").isSuccess)
            // The server keeps the code it issued for each address; !! fails the test if none was
            // recorded.
            val code = server.otpCode("ana@example.ro")!!
            // Adds one, wraps modulo 1,000,000 and pads to six digits, so the result always
            // differs yet keeps the format: "000123" gives "000124", "999999" gives "000000".
            val wrong = ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
            assertTrue(otp.verifyOtp("ana@example.ro", wrong).isFailure)
            assertTrue(otp.verifyOtp("ana@example.ro", code).isSuccess)
        } finally {
            server.shutdown()
        }
    }
}
