/*
 * Checks that the dialer launches on its keypad, with keys 5 and # and the four tab labels on
 * screen. The rule launches DialerActivity itself, with no backend or sign-in set up.
 */
package com.meldelia

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<DialerActivity>()

    @Test
    fun opensOnTheKeypadWithTheFourTabs() {
        composeRule.onNodeWithTag("key_5").assertIsDisplayed()
        composeRule.onNodeWithTag("key_#").assertIsDisplayed()
        listOf("Keypad", "Contacts", "Recents", "Settings").forEach { label ->
            composeRule.onNodeWithText(label).assertIsDisplayed()
        }
    }
}
