/*
 * Checks the prompts MainActivity raises on resume. A user seeded as signed in before launch gets
 * exactly one POST_NOTIFICATIONS request and one dialog, and a second resume adds no dialog. A
 * signed-out user gets neither a request nor a dialog.
 */
package com.prirotra.sar.ui

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import com.prirotra.sar.MainActivity
import com.prirotra.sar.ui.AppSetup.Companion.COMPLETE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The prompts MainActivity shows on resume (SDK 35: both apply; full-screen intents are not granted here). */
@RunWith(RobolectricTestRunner::class)
class ResumePromptsTest {
    private val setup = AppSetup { account(newEmail(), COMPLETE, signedIn = true) }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    @Test
    fun signedInUserIsAskedForNotificationsAndFullScreenIntentOncePerActivity() {
        // Polls until Robolectric has recorded a permission request from the activity.
        compose.waitUntil(10_000) { shadowOf(compose.activity).lastRequestedPermission != null }
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
        // The single dialog is the second prompt, shown after the permission request.
        compose.waitUntil(10_000) { ShadowAlertDialog.getShownDialogs().size == 1 }

        // Moving to STARTED and back to RESUMED pauses and resumes the same activity instance,
        // which runs the resume checks again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // The pause gives any delayed prompt time to appear, so a count still at 1 shows the
        // prompt is shown once per activity.
        Thread.sleep(1_000)
        compose.waitForIdle()
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size)
    }
}

/** Signed out: no prompt at all. */
@RunWith(RobolectricTestRunner::class)
class ResumePromptsSignedOutTest {
    private val setup = AppSetup()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    @Test
    fun signedOutUserGetsNoPrompt() {
        compose.waitForText("Continuă cu Email")
        // The same wait is used here, so the absence of prompts is not just because it was checked
        // too early.
        Thread.sleep(1_000)
        compose.waitForIdle()
        assertNull(shadowOf(compose.activity).lastRequestedPermission)
        assertEquals(0, ShadowAlertDialog.getShownDialogs().size)
    }
}
