/*
 * Launches MainActivity under Robolectric with AppSetup as the outer rule. It checks that the
 * first launch shows the language picker, that picking English swaps it for the welcome line, and
 * that the picker stays gone after the activity is recreated.
 */
package com.prirotra.sar

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.prirotra.sar.ui.AppSetup
import com.prirotra.sar.ui.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain makes AppSetup wrap the compose rule, so its setup runs before MainActivity is
     * launched and its teardown after the activity closes; with chooseLanguage = false the test
     * expects the picker to appear.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppSetup(chooseLanguage = false)).around(rule)

    @Test
    fun firstLaunchShowsLanguagePickerThenWelcomeInThatLanguage() {
        rule.waitForText("Choose your language", substring = true)
        rule.onNodeWithText("English").performClick()
        rule.waitForText("Instant help. Anywhere.")
        rule.onNodeWithText("Choose your language", substring = true).assertDoesNotExist()

        // The picker does not come back when the app starts again.
        rule.activityRule.scenario.recreate()
        rule.waitForText("Instant help. Anywhere.")
        rule.onNodeWithText("Choose your language", substring = true).assertDoesNotExist()
    }
}
