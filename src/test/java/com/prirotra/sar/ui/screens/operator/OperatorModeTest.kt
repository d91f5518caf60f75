/*
 * Drives MainActivity's operator mode under Robolectric against a StubServer, while a separate
 * PrirotraClient plays the user who sends SOS requests, chat and call signals. setUp starts from
 * empty preferences and writes Romanian, a session token and the stub server's address. It then
 * grants the microphone and notification permissions, starts copying the user's incoming messages
 * into a queue and only then launches the activity. tearDown undoes this in reverse. Each test
 * logs in as operator "Ana" through the screen, then checks both what the operator UI shows
 * (polled for up to 10 seconds) and what reaches the user (read by userAwaits, which idles the
 * main looper between polls).
 */
package com.prirotra.sar.ui.screens.operator

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prirotra.sar.MainActivity
import com.prirotra.sar.data.local.UserPreferencesDataStore
import com.prirotra.sar.data.local.dataStore
import com.prirotra.sar.data.remote.ConnectionState
import com.prirotra.sar.data.remote.PrirotraClient
import com.prirotra.sar.data.remote.ServerMessage
import com.prirotra.sar.stubserver.StubServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Operator mode from MainActivity against the stub server, a user's SOS coming in. */
@RunWith(RobolectricTestRunner::class)
class OperatorModeTest {
    /**
     * An empty rule, because setUp launches the activity itself through ActivityScenario and the
     * rule only finds the composition that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * Started when the test instance is built, so each test gets its own server; tearDown shuts it
     * down.
     */
    private val server = StubServer.start()
    /**
     * The user side of every conversation, independent of the app's own connection that the
     * operator screen uses.
     */
    private val user = PrirotraClient()
    /**
     * Filled by the collector started in setUp and drained by userAwaits, which drops every
     * message that is not of the type it waits for.
     */
    private val userGot = LinkedBlockingQueue<ServerMessage>()
    /**
     * IO threads keep the collector off the main thread the test itself runs on; cancelled in
     * tearDown before the client disconnects.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() = runBlocking {
        // Preferences are cleared first so only the values written next decide what the app shows;
        // "ro" makes the Romanian texts matched below appear.
        ctx.dataStore.edit { it.clear() }
        UserPreferencesDataStore(ctx).apply {
            setLanguage("ro"); saveAuthSessionToken("firebase:u1"); setServerWsUrl(server.wsUrl)
        }
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // Collection starts before the user ever connects, so nothing the server sends the user
        // later is missed by the queue.
        scope.launch { user.messages.collect { userGot.add(it) } }
        // Launched last, after the preferences and permissions above are in place.
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun tearDown() {
        // The activity is closed before the collector is cancelled, the client disconnected and
        // the server stopped.
        scenario.close()
        scope.cancel()
        user.disconnectPermanently()
        server.shutdown()
    }

    /**
     * Waits up to 10 seconds until at least one node carries the text, whole or, with substring,
     * as part of it; a timeout fails the test.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The address is a parameter so a test can log in to a server that does not answer.
     */
    private fun logIn(address: String) {
        waitForText("Operator")
        compose.onNodeWithText("Operator").performClick()
        waitForText("Nume operator")
        // Fields are found by their labels, so a label change in the app breaks these lines.
        compose.onNodeWithText("Nume operator").performTextInput("Ana")
        compose.onNodeWithText("Server (https://… sau wss://…)").performTextInput(address)
        compose.onNodeWithText("Conectează").performClick()
    }

    /**
     * Connects the user client with a name, a profile and coordinates; the !! fails the test if no
     * id comes back. It then waits for CONNECTED before the optional chat, so the message goes out
     * on an open connection. The returned id is what sendChat and the call signals address.
     */
    private fun sos(text: String? = null): String = runBlocking {
        val id = user.connectAsUser(server.wsUrl, "Ion Pop", mapOf("email" to "ion@example.ro"), 45.1, 24.3)!!
        withTimeout(10_000) { user.connectionState.first { it == ConnectionState.CONNECTED } }
        text?.let { user.sendChat(id, it) }
        id
    }

    /**
     * Polls the queue 50 ms at a time until a 10 second deadline. Messages of other types are
     * consumed and lost, so a later call cannot see them. The queue is a parameter so the second
     * user's queue can be read the same way.
     */
    private inline fun <reified T : ServerMessage> userAwaits(got: LinkedBlockingQueue<ServerMessage> = userGot): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // The test runs on the app's main thread: its posted work (the microphone permission's
            // result that starts or answers a call) runs only while the test lets the looper idle.
            compose.waitForIdle()
            val m = got.poll(50, TimeUnit.MILLISECONDS)
                ?: if (System.currentTimeMillis() < end) continue else error("user got no ${T::class.simpleName}")
            if (m is T) return m
        }
    }

    /**
     * The user's first message is sent before the operator logs in, so finding it in the opened
     * chat shows that the history was loaded, not only live messages.
     */
    private fun openChat(): String {
        val id = sos("Am căzut pe munte")
        logIn(server.wsUrl)
        waitForText("Ion Pop")
        compose.onNodeWithText("Ion Pop").performClick()
        // Bubbles end in an inline time stamp, so texts are matched as substrings.
        waitForText("Am căzut pe munte", substring = true)
        return id
    }

    @Test
    fun operatorLogsInSeesSosRequestsComeAndLogsOut() {
        logIn(server.wsUrl)
        waitForText("Niciun SOS activ")
        compose.onNodeWithText("Ana").assertExists()
        // Sent after the operator is online, so the request has to appear on the already shown
        // list.
        sos()
        waitForText("Ion Pop")
        // Log out: the hub's back button disconnects and leaves operator mode.
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        waitForText("Operator")
        // After leaving, no node may still show the user's request.
        compose.onAllNodes(hasText("Ion Pop")).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
    }

    @Test
    fun messageBeforeTheChatIsOpenedKeepsItsHistory() {
        val id = sos("Am căzut pe munte")
        logIn(server.wsUrl)
        waitForText("Ion Pop")
        // Arrives while the operator is on the list, not inside the chat; opening the chat must
        // still show the earlier message.
        runBlocking { user.sendChat(id, "Mă doare piciorul") }
        waitForText("Mă doare piciorul")
        compose.onNodeWithText("Ion Pop").performClick()
        waitForText("Am căzut pe munte", substring = true)
    }

    @Test
    fun unreachableServerIsShownAsDisconnected() {
        // Port 1 on the loopback address has nothing listening, so the connection is refused and
        // the screen must show the disconnected state and its retry text.
        logIn("ws://127.0.0.1:1")
        waitForText("Deconectat")
        compose.onNodeWithText("Se reconectează…").assertExists()
    }

    @Test
    fun chatLoadsHistoryIsClaimedMessagesGoBothWaysAndIsReleased() {
        val id = openChat()
        // Claiming makes the server tell the user which operator took the SOS, and the button
        // turns into release.
        compose.onNodeWithText("Preia").performClick()
        assertEquals("Ana", userAwaits<ServerMessage.OperatorConnected>().operatorName)
        waitForText("Eliberează")

        compose.onNode(hasSetTextAction()).performTextInput("Venim spre tine")
        compose.onNodeWithContentDescription("Trimite").performClick()
        assertEquals("Venim spre tine", userAwaits<ServerMessage.ChatMessage>().text)
        // The user's reply must reach the chat that is already open on the operator's side.
        runBlocking { user.sendChat(id, "Mulțumesc") }
        waitForText("Mulțumesc", substring = true)

        // Releasing tells the user the operator left and brings the claim button back.
        compose.onNodeWithText("Eliberează").performClick()
        userAwaits<ServerMessage.OperatorDisconnected>()
        waitForText("Preia")
    }

    @Test
    fun operatorCallsUserAndHangsUp() {
        val id = openChat()
        compose.onNodeWithContentDescription("Apelează").performClick()
        // The operator's offer must reach the user before the user's answer is sent back.
        userAwaits<ServerMessage.CallOffer>()
        runBlocking { user.sendCallAnswer(id) }
        // WebRTC has no engine here: the call fails through onConnectionFailed and stays ringing.
        waitForText("Se apelează…")

        compose.onNodeWithContentDescription("Închide apelul").performClick()
        userAwaits<ServerMessage.CallEnd>()
        // Hanging up sends the user a CallEnd and brings the call button back.
        compose.onNodeWithContentDescription("Apelează").assertExists()
    }

    @Test
    fun userCallRingsTheOperatorWhoRejectsThenAnswers() {
        val id = openChat()
        // The first incoming call is rejected and the second, on the same chat, is answered, so
        // both ends of the ringing state are covered.
        runBlocking { user.sendCallOffer(id) }
        waitForText("Ion Pop te sună…")
        compose.onNodeWithText("Refuză").performClick()
        userAwaits<ServerMessage.CallReject>()

        runBlocking { user.sendCallOffer(id) }
        waitForText("Ion Pop te sună…")
        compose.onNodeWithText("Răspunde").performClick()
        userAwaits<ServerMessage.CallAnswer>()
        waitForText("În apel")

        // A second user calling meanwhile is refused; the call goes on.
        val other = PrirotraClient()
        // A queue of its own, so the second user's messages never mix with the first user's in
        // userGot.
        val otherGot = LinkedBlockingQueue<ServerMessage>()
        scope.launch { other.messages.collect { otherGot.add(it) } }
        runBlocking {
            val otherId = other.connectAsUser(server.wsUrl, "Dan Ene", mapOf("email" to "dan@example.ro"), 45.2, 24.4)!!
            withTimeout(10_000) { other.connectionState.first { it == ConnectionState.CONNECTED } }
            // The second user calls while the first call is still active.
            other.sendCallOffer(otherId)
        }
        // The refusal is read from the second user's queue.
        userAwaits<ServerMessage.CallReject>(otherGot)
        other.disconnectPermanently()
        compose.onNodeWithText("În apel").assertExists()
        assertTrue(compose.onAllNodes(hasText("Dan Ene te sună…")).fetchSemanticsNodes().isEmpty())
    }
}
