package com.prirotra.sar

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstLaunchShowsLanguagePickerThenWelcome() {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Choose your language")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("English").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Instant help. Anywhere.")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("PRIROTRA").assertIsDisplayed()
        rule.onNodeWithText("Choose your language").assertDoesNotExist()
    }
}
