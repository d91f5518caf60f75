/*
 * Runs the user's SOS flow in MainActivity under Robolectric against a StubServer, with
 * StubOperator playing an operator that claims, chats, calls and sends audio frames. The AppSetup
 * block creates a fresh signed-in account with a 3 second countdown and location and microphone
 * permissions, and the RuleChain puts it outside the compose rule that launches MainActivity. The
 * app's clock only moves when the test moves it: tick advances the paused main looper a second at
 * a time, and await alternates 200 ms of that clock with short real sleeps until a condition
 * holds. sendSos runs Home → SOS → countdown and returns the chat the server opened, and
 * sosWithOperator adds a claiming operator. Tests then check three places: the server's records,
 * the JSON frames the operator got, and the nodes on screen.
 */
package com.prirotra.sar.ui.screens.sos

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.pm.ShortcutManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.platform.app.InstrumentationRegistry
import com.prirotra.sar.MainActivity
import com.prirotra.sar.stubserver.StubOperator
import com.prirotra.sar.stubserver.StubServer
import com.prirotra.sar.ui.AppSetup
import com.prirotra.sar.ui.AppSetup.Companion.COMPLETE
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The SOS jobs from MainActivity (Home → SOS, or a trigger) against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SOSJobsTest {
    /**
     * Set inside the setup block, so each run has its own account; the ban tests use it to target
     * that account on the server.
     */
    private lateinit var email: String
    private val setup = AppSetup {
        email = newEmail()
        // Three seconds, which the countdown text "în 3 secunde" and the tick(3) calls below
        // depend on.
        prefs.setCountdownSeconds(3)
        account(email, COMPLETE, signedIn = true)
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * setup is the outer rule and compose the inner one, so the setup block's work surrounds the
     * compose rule that launches MainActivity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    /**
     * Read through setup on every access, since the server belongs to that rule.
     */
    private val server: StubServer get() = setup.server
    /**
     * The shadow of the platform location service, used to switch location on and to push fixes to
     * the app.
     */
    private val locations get() = shadowOf(setup.ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /** Lets [seconds] of the app's clock pass (countdowns, timeouts), a second at a time. */
    private fun tick(seconds: Int) = repeat(seconds) {
        // Each step advances the main looper by one second, then waits for compose to settle, so
        // work posted during one second is handled before the next starts; tick(3) thus gets
        // through the whole 3 second countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitForIdle()
    }

    /** Waits for [done], letting the app's clock run meanwhile. */
    private fun await(seconds: Int = 15, done: () -> Boolean) {
        // With the default 15 seconds that is 75 rounds, each moving the app's clock 200 ms. The
        // 20 ms real sleep gives threads outside the looper, such as the server's, time to act.
        repeat(seconds * 5) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.waitForIdle()
            Thread.sleep(20)
        }
        // One last check after the rounds run out, so a condition that became true in the final
        // round still passes.
        assertTrue("condition not met", done())
    }

    /**
     * Counts matching nodes instead of asserting, so tests can check for absence or for exactly
     * one copy.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size

    private fun described(text: String) = compose.onAllNodes(hasContentDescription(text)).fetchSemanticsNodes().size

    private fun see(text: String, substring: Boolean = false) = await { shown(text, substring) > 0 }

    /**
     * onNodeWithText needs exactly one match, so the click fails if the text appears more than
     * once.
     */
    private fun click(text: String) {
        see(text)
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Expects a single text field on screen; the message goes out through the send button.
     */
    private fun type(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Trimite").performClick()
    }

    /**
     * A GPS fix with the current time and 5 m accuracy, delivered to the app's location listeners.
     */
    private fun fix(lat: Double, lon: Double) = locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; time = System.currentTimeMillis(); accuracy = 5f
    })

    /** The next frame of [type] the operator got that passes [match]; earlier ones are dropped. */
    private fun StubOperator.got(type: String, match: (JsonObject) -> Boolean = { true }): JsonObject {
        // Frames are removed from the operator's queue as they are read, so non-matching ones are
        // gone for later calls. The search sits inside await so the app keeps running while the
        // test waits for the frame.
        var found: JsonObject? = null
        await { found = generateSequence { frames.poll() }.firstOrNull { it["type"]?.jsonPrimitive?.contentOrNull == type && match(it) }; found != null }
        return found!!
    }

    /**
     * The text of the frame's nested message object, or null when either level is missing.
     */
    private fun JsonObject.text() = (this["message"] as? JsonObject)?.get("text")?.jsonPrimitive?.contentOrNull

    /** Microphone frames of 320 bytes, one every 20 ms, as a real recorder gives them. */
    private fun microphone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            Thread.sleep(20)
            audioData.fill(7, offsetInBytes, offsetInBytes + 320)
            return 320
        }
    })

    /** A trigger reaching the running app, as on a locked phone. */
    private fun deliver(intent: Intent) {
        // Locks the keyguard, then hands the intent to the running activity as a new intent
        // instead of starting another one.
        shadowOf(setup.ctx.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)
    }

    private fun triggerIntent() = Intent(setup.ctx, MainActivity::class.java).setAction(MainActivity.ACTION_TRIGGER_SOS)

    /** Home → SOS, countdown over: the chat the server opened for it. */
    private fun sendSos(): StubServer.Chat {
        click("SOS")
        see("SOS se trimite în 3 secunde")
        tick(3)
        // The SOS reaches the server over the connection, so the test waits for the chat to appear
        // there before checking the screen.
        await { server.chats().isNotEmpty() }
        see("SOS trimis. Scrie detalii sau apasă microfon.")
        // single fails the test if the countdown produced more than one chat.
        return server.chats().single()
    }

    /** An SOS an operator has claimed. */
    private fun sosWithOperator(): Pair<StubServer.Chat, StubOperator> {
        val chat = sendSos()
        // A separate operator connection named "Ana"; its claim must show up on the user's screen.
        val op = StubOperator(server, "Ana")
        op.claim(chat.sosId)
        see("Ana a preluat SOS-ul")
        return chat to op
    }

    @Test
    fun countdownThenSosWithProfileAndLocation() {
        locations.setLocationEnabled(true)
        // Location is on and a fix exists before the SOS, so the chat must carry these
        // coordinates; the phone number comes from the signed-in profile.
        fix(45.7489, 21.2087)
        val chat = sendSos()
        assertEquals("Ion Pop", chat.username)
        assertEquals("0712345678", chat.profile["phone"]?.jsonPrimitive?.contentOrNull)
        assertEquals(45.7489, chat.lat!!, 1e-6)
        assertEquals(21.2087, chat.lon!!, 1e-6)
    }

    @Test
    fun lateLocationFollowsTheSos() {
        locations.setLocationEnabled(true)
        val chat = sendSos()
        // There is no fix yet, so the chat starts without coordinates; the fix that comes after
        // must update the same chat on the server.
        assertNull(chat.lat)
        fix(44.4268, 26.1025)
        await { chat.lat != null }
        assertEquals(44.4268, chat.lat!!, 1e-6)
    }

    @Test
    fun cancelCountdownReturnsHome() {
        click("SOS")
        click("Anulează")
        see("SOS")
        // Five seconds is past the 3 second countdown, so a countdown that was only hidden, not
        // stopped, would have sent an SOS by now.
        tick(5)
        assertEquals(0, shown("SOS se trimite", substring = true))
        assertTrue(server.chats().isEmpty())
    }

    @Test
    fun chatWithTheOperator() {
        val (chat, op) = sosWithOperator()
        type("Am căzut pe traseu")
        assertEquals("Am căzut pe traseu", op.got("message").text())
        op.say(chat.sosId, "Rămâi pe loc, venim.")
        // Bubbles carry their time after the text.
        see("Rămâi pe loc, venim. ", substring = true)
        // One more second, after which each bubble must still appear once, so neither side's
        // message was shown twice.
        tick(1)
        assertEquals(1, shown("Rămâi pe loc, venim. ", substring = true))
        assertEquals(1, shown("Am căzut pe traseu ", substring = true))

        // The operator's message is found among the server's stored messages by sender kind, and
        // its numeric id is used to edit and delete it on the server.
        val opId = server.messages(chat.sosId).first { it["sender_kind"]?.jsonPrimitive?.contentOrNull == "operator" }["id"]!!.jsonPrimitive.longOrNull!!
        server.editMessage(chat.sosId, opId, "Rămâi lângă potecă.")
        see("Rămâi lângă potecă. ", substring = true)
        // A dispatch arrival with a unit name must appear in the chat as a notice naming that
        // unit.
        server.dispatchArrived(chat.sosId, "ISU Timiș")
        see("Am fost notificat ISU Timiș", substring = true)

        // The user's own message, once the server confirmed it, goes on both sides.
        compose.onNodeWithText("Am căzut pe traseu ", substring = true).performTouchInput { longClick() }
        // Deleting from the long-press menu must reach the operator as a message_deleted frame and
        // remove the bubble.
        click("Șterge mesajul")
        op.got("message_deleted")
        await { shown("Am căzut pe traseu", substring = true) == 0 }
        // So does the operator's, deleted on the server.
        server.deleteMessage(chat.sosId, opId)
        await { shown("Rămâi lângă potecă.", substring = true) == 0 }
    }

    @Test
    fun dictationFallsBackToThePhonesLanguageAndIsSent() {
        val (_, op) = sosWithOperator()
        // A speech service on the phone, which SpeechRecognizer.isRecognitionAvailable looks for.
        shadowOf(setup.ctx.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "Recognizer" } })
        compose.onNodeWithContentDescription("Vorbește").performClick()
        await { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val first = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The first attempt asks for ro-RO, the app language written by the setup.
        assertEquals("ro-RO", first.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // No ro-RO on this phone: the platform's code makes it listen again in the phone's language.
        first.triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
        // One second lets the retry after the error be posted and run.
        tick(1)
        val retry = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The retry must use a new recognizer and an intent without a language extra.
        assertTrue(retry !== first && !retry.lastRecognizerIntent.hasExtra(RecognizerIntent.EXTRA_LANGUAGE))
        retry.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Am căzut pe munte")) })
        // The recognized text must be sent to the operator as an ordinary message.
        assertEquals("Am căzut pe munte", op.got("message").text())
    }

    @Test
    fun imageIsScaledUploadedAndShownOnBothSides() {
        val (_, op) = sosWithOperator()
        val file = File(setup.ctx.cacheDir, "photo.jpg")
        // A 3000×2000 JPEG; scaled to 1280 wide, its height becomes 2000 × 1280 / 3000 = 853.33,
        // truncated to 853 as asserted below.
        ImageIO.write(BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB), "jpg", file)
        compose.onNodeWithContentDescription("Trimite o poză").performClick()
        val activity = shadowOf(compose.activity)
        // Started activities are read one by one until the content picker; generateSequence stops
        // at null, so first fails if no picker was started.
        val pick = generateSequence { activity.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        // The picker's result is the file's URI, as if the user had chosen it.
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        // The image travels as the text "![](path)"; the path between the brackets is looked up
        // among the server's uploads.
        val text = op.got("message") { it.text()?.startsWith("![](") == true }.text()!!
        val uploaded = ImageIO.read(server.upload(text.removePrefix("![](").removeSuffix(")"))!!.inputStream())
        assertEquals(1280, uploaded.width)
        assertEquals(853, uploaded.height)
        // Once the upload is confirmed, the chat must show a node described as "Poză".
        await { described("Poză") > 0 }
    }

    @Test
    fun operatorCallsUserAnswersTalksAndHangsUp() {
        val (chat, op) = sosWithOperator()
        // The fake microphone is set before the call, so the answered call has input to send.
        microphone()
        val played = LinkedBlockingQueue<ByteArray>()
        // Captures every write to an AudioTrack, so the test can see the operator's frame being
        // played; removed once that is seen.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played.add(data) }
        ShadowAudioTrack.addAudioDataListener(listener)
        op.send("webrtc_offer", chat.sosId)
        see("Ana te sună…")
        click("Răspunde")
        op.got("webrtc_answer")
        // WebRTC's engine does not load here: the call runs on PCM frames through the server.
        await { op.audio.isNotEmpty() }
        op.sendAudio(ByteArray(320) { 3 })
        // A buffer starting with 3 can only come from the frame the operator just sent.
        await { played.any { it.isNotEmpty() && it[0] == 3.toByte() } }
        ShadowAudioTrack.removeAudioDataListener(listener)

        // Muting: 300 ms lets frames already sent arrive, the queue is emptied, and no new frame
        // may come in the next 500 ms.
        compose.onNodeWithContentDescription("Microfon").performClick()
        Thread.sleep(300)
        op.audio.clear()
        Thread.sleep(500)
        assertTrue(op.audio.isEmpty())

        // A transcript line pushed by the server must show in the call screen with its speaker.
        server.transcript(chat.sosId, "operator", "Unde te afli?")
        see("Operator: Unde te afli?")
        click("Transcriere")
        see("Unde te afli?")
        click("Înapoi")
        see("Ana")
        // Back on the flow, its start effect runs again: no second countdown, no second SOS.
        tick(10)
        assertEquals(0, shown("SOS se trimite", substring = true))
        assertEquals(1, server.chats().size)
        compose.onNodeWithContentDescription("Închide apelul").performClick()
        // Hanging up must send webrtc_bye to the operator and show the ended state.
        op.got("webrtc_bye")
        see("Apel încheiat", substring = true)
    }

    @Test
    fun userCallsOperatorRejectsThenAnswers() {
        val (chat, op) = sosWithOperator()
        val audio = setup.ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        compose.onNodeWithContentDescription("Apelează").performClick()
        op.got("webrtc_offer")
        // The phone's audio mode is set for communication while the user's call rings and set back
        // to normal after the operator declines.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        op.send("webrtc_bye", chat.sosId)
        see("Operatorul a refuzat apelul")
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)

        // The fake microphone is set before the second call, so the later check on op.audio tests
        // the ringing state rather than a missing source.
        microphone()
        compose.onNodeWithContentDescription("Apelează").performClick()
        op.got("webrtc_offer")
        // Unanswered past the ICE timeout: still ringing, no microphone sent.
        tick(21)
        // Real time for any frame that might have left, before checking that none did.
        Thread.sleep(300)
        assertTrue(op.audio.isEmpty())
        assertEquals(0, described("Microfon"))
        // Only the operator's answer brings up the microphone control and starts the audio.
        op.send("webrtc_answer", chat.sosId)
        await { described("Microfon") > 0 }
        await { op.audio.isNotEmpty() }
    }

    @Test
    fun dispatchCountdownStoppedByTheUser() {
        val (chat, _) = sosWithOperator()
        // A 30 second dispatch countdown; tapping its banner must stop it and send a dispatch_stop
        // from the user to the server.
        server.startDispatch(chat.sosId, "ISU Timiș", "Trimit ajutorul. Ai 30 secunde să anulezi, dacă nu e nevoie.", 30)
        see("Ajutorul pleacă în", substring = true)
        compose.onNodeWithText("Ajutorul pleacă în", substring = true).performClick()
        see("Trimiterea a fost anulată. Nu a plecat nimic.")
        assertTrue(server.chat(chat.sosId)!!.fromUser.any { it["type"]?.jsonPrimitive?.contentOrNull == "dispatch_stop" })
    }

    @Test
    fun bannedUsersSosEndsOnHomeWithTheReason() {
        // The ban comes before the SOS, so the countdown must end with the reason on Home and no
        // chat on the server.
        server.ban(email, "Alarme false repetate")
        click("SOS")
        tick(3)
        see("Ați fost suspendat permanent din motivul:")
        see("Alarme false repetate")
        assertTrue(server.chats().isEmpty())
        // A trigger now leaves the banned user on Home.
        deliver(triggerIntent())
        tick(5)
        assertEquals(0, shown("SOS se trimite", substring = true))
        see("Alarme false repetate")
    }

    @Test
    fun banPushedWhileInSosEndsOnHome() {
        // Here the ban arrives while the SOS screen is already open.
        sendSos()
        server.ban(email, "Abuz de serviciu")
        see("Ați fost suspendat permanent din motivul:")
        see("Abuz de serviciu")
    }

    @Test
    fun unreachableServerShowsTheErrorAndTheWayBack() {
        // Nothing listens on port 1, so the SOS cannot reach the server and the screen shows the
        // resend notice.
        runBlocking { setup.prefs.setServerWsUrl("ws://127.0.0.1:1") }
        click("SOS")
        tick(3)
        see("Serverul nu răspunde încă. Alerta se retrimite singură.", substring = true)
        click("Înapoi")
        see("SOS")
        // After going back, the error text must not remain on Home.
        assertEquals(0, shown("Serverul nu răspunde", substring = true))
    }

    @Test
    fun triggersOpenTheSosFlowForASignedInUser() {
        see("SOS")
        val shortcut = setup.ctx.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.first().intent!!
        for (intent in listOf(shortcut, Intent(Intent.ACTION_VIEW, Uri.parse("prirotra://sos")), triggerIntent())) {
            deliver(intent)
            see("SOS se trimite în 3 secunde")
            click("Anulează")
            see("SOS")
        }
        assertTrue(server.chats().isEmpty())
    }

    @Test
    fun triggerDoesNothingForASignedOutUserAfterTheWait() {
        see("SOS")
        // The token is kept, then removed so the user is signed out, and the trigger arrives while
        // signed out. After the nav host's wait runs out, the token comes back, and the countdown
        // must not appear: the trigger was dropped rather than held until the next sign-in.
        val token = runBlocking { setup.prefs.authSessionToken.first() }
        runBlocking { setup.prefs.saveAuthSessionToken(null) }
        tick(1)
        deliver(triggerIntent())
        tick(5)
        compose.mainClock.advanceTimeBy(5_000) // the nav host's wait for a sign-in runs on the compose clock
        runBlocking { setup.prefs.saveAuthSessionToken(token) }
        tick(2)
        assertEquals(0, shown("SOS se trimite", substring = true))
    }
}
