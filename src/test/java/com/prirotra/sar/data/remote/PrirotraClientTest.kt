/*
 * Each test gets its own StubServer and PrirotraClient, because JUnit builds a new instance per
 * test, and @After disconnects the client and shuts the server down. The tests cover the user
 * WebSocket connection with a profile, chat in both directions through StubOperator, rejection of
 * a banned email, and resolving an uploaded image URL. They also cover the TCP path, using a plain
 * loopback ServerSocket that reads the client's JSON lines.
 */
package com.prirotra.sar.data.remote

import com.prirotra.sar.stubserver.StubOperator
import com.prirotra.sar.stubserver.StubServer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PrirotraClient against the in-process stand-in of the rescue server. */
@RunWith(RobolectricTestRunner::class)
class PrirotraClientTest {
    private val server = StubServer.start()
    private val client = PrirotraClient()

    @After
    fun tearDown() {
        // Runs after every test, passed or failed; the client is stopped before the server it
        // points at.
        client.disconnectPermanently()
        server.shutdown()
    }

    private suspend fun connect(profile: Map<String, String>? = null): String {
        // !! turns a missing sosId into a test failure.
        val sosId = client.connectAsUser(server.wsUrl, "Ion Pop", profile, 44.43, 26.1)!!
        // Having an id does not mean the socket is already CONNECTED, so this waits for that state
        // for up to 10 s and times out otherwise.
        withTimeout(10_000) { client.connectionState.first { it == ConnectionState.CONNECTED } }
        return sosId
    }

    @Test
    fun connectAsUserGetsSosIdAndOpenSocket() = runBlocking {
        val sosId = connect(mapOf("email" to "ion@example.ro"))
        val chat = server.chat(sosId)!!
        assertEquals(listOf("Ion Pop", "ion@example.ro"), listOf(chat.username, chat.email))
        assertEquals(sosId, client.sosId)
        // The server fills chat.user once the user's socket reaches it; this polls every 50 ms for
        // up to 10 s.
        withTimeout(10_000) { while (chat.user == null) kotlinx.coroutines.delay(50) }
    }

    @Test
    fun chatGoesUpAndOperatorReplyComesDownDecoded() = runBlocking {
        val operator = StubOperator(server, "Ana")
        val sosId = connect()
        client.sendChat(sosId, "Am căzut pe munte")
        val up = operator.await("message")
        assertEquals("Am căzut pe munte", up["message"]!!.jsonObject["text"]!!.jsonPrimitive.content)

        // UNDISPATCHED runs the collector up to its first suspension at once, so it is already
        // subscribed to messages before operator.say sends the reply.
        val reply = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(10_000) { client.messages.filterIsInstance<ServerMessage.ChatMessage>().first { it.from == "operator" } }
        }
        operator.say(sosId, "Venim spre tine")
        assertEquals(listOf(sosId, "Venim spre tine"), reply.await().let { listOf(it.sosId, it.text) })
        operator.close()
    }

    @Test
    fun bannedUserGetsUserBannedExceptionWithReason() {
        server.ban("ion@example.ro", "Alerte false repetate")
        // connectAsUser suspends and the assertThrows lambda does not, hence the runBlocking
        // inside it.
        val e = assertThrows(UserBannedException::class.java) {
            runBlocking { client.connectAsUser(server.wsUrl, "Ion Pop", mapOf("email" to "ion@example.ro")) }
        }
        assertEquals("Alerte false repetate", e.reason)
    }

    @Test
    fun uploadedImageUrlResolvesToTheImage() = runBlocking {
        val sosId = connect()
        val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        // The value returned by uploadImage is turned into a full URL, which a separate
        // OkHttpClient fetches; its bytes must match those uploaded.
        val url = client.resolveServerUrl(client.uploadImage(sosId, jpeg))!!
        val served = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(jpeg, served)
    }

    /** The type of the next line the client wrote on [s]. */
    private fun typeOfNextLine(s: Socket): String? {
        // A 10 s read timeout makes a missing line fail the test instead of hanging it.
        s.soTimeout = 10_000
        // readLine gives null at end of stream, which this returns as null.
        val line = s.getInputStream().bufferedReader().readLine() ?: return null
        return Json.parseToJsonElement(line).jsonObject["type"]?.jsonPrimitive?.content
    }

    @Test
    fun tcpConnectionIsReplacedOnceAndComesBackAfterADrop() = runBlocking {
        // Port 0 lets the system pick a free port on the loopback address, with a backlog of 50.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { station ->
            station.soTimeout = 10_000
            client.connect("127.0.0.1", station.localPort)
            val first = station.accept()
            assertEquals("identify", typeOfNextLine(first))
            // Connecting again replaces the socket; the old one's end schedules no reconnect.
            client.connect("127.0.0.1", station.localPort)
            val second = station.accept()
            assertEquals("identify", typeOfNextLine(second))
            // Over a shorter 6 s window, a third accept must time out, showing the replaced socket
            // caused no extra connection.
            station.soTimeout = 6_000
            assertTrue(runCatching { station.accept().close() }.exceptionOrNull() is SocketTimeoutException)
            assertEquals(ConnectionState.CONNECTED, client.connectionState.value)
            // The station drops the connection: the client reconnects and identifies itself.
            first.close()
            second.close()
            station.soTimeout = 10_000
            station.accept().use { third -> assertEquals("identify", typeOfNextLine(third)) }
        }
    }
}
