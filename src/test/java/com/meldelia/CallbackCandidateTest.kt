/*
 * Tests the poller that turns pending callback candidates into notifications, and the path from a
 * tapped notification back into the dialer. The backend is seeded with RecentsSummariesTest's data
 * with every "ignored" status switched to "pending", which yields two candidates. pollOnce returns
 * how many notifications it posted, and a per-handoff notified flag in preferences keeps a later
 * poll from posting the same candidate again.
 */
package com.meldelia

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallbackCandidateTest {
    @get:Rule(order = 0)
    val backend = BackendRule(signedIn = true, seedHandoffsJson = RecentsSummariesTest.SEED.replace("\"ignored\"", "\"pending\""))

    @get:Rule(order = 1)
    val composeRule = createEmptyComposeRule()

    private val app get() = backend.app
    /**
     * This is a getter, so each read lists every notification posted up to that point.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun eachPendingCandidateIsNotifiedOnceAndOpensItsSummary() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        assertEquals(2, app.container.callbackCandidatePoller.pollOnce())
        val handoffIds = notifications.map {
            // Each notification's content intent carries the handoff id that Recents should open.
            shadowOf(it.contentIntent).savedIntent.getStringExtra(DialerNavigationExtras.EXTRA_OPEN_SUMMARY_HANDOFF_ID)
        }
        assertEquals(setOf("seed-dentist", "seed-courier"), handoffIds.toSet())
        // Both candidates are now marked as notified, so a second poll posts nothing and the count
        // stays at 2.
        assertEquals(0, app.container.callbackCandidatePoller.pollOnce())
        assertEquals(2, notifications.size)
    }

    @Test
    fun nothingIsPostedWithoutPermissionOrWhileSignedOut() {
        // Without POST_NOTIFICATIONS nothing is posted and the candidate is not marked notified,
        // so it can still be notified once permission is granted.
        assertEquals(0, app.container.callbackCandidatePoller.pollOnce())
        assertFalse(app.container.appPreferences.wasCallbackCandidateNotified("seed-dentist"))

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With permission granted but signed out, the poll still posts nothing.
        app.container.authRepository.signOut()
        assertEquals(0, app.container.callbackCandidatePoller.pollOnce())
        assertEquals(0, notifications.size)
    }

    @Test
    fun theNotificationIntentOpensRecentsOnThatSummary() {
        // Launched with the extra, as a tapped notification would launch it; the summary loads
        // asynchronously, so the test waits up to 10 seconds for its text.
        ActivityScenario.launch<DialerActivity>(summaryIntent("seed-dentist")).use {
            composeRule.waitUntil(10_000) {
                composeRule.onAllNodesWithText("Hi, I need to move Tuesday's appointment.").fetchSemanticsNodes().isNotEmpty()
            }
            composeRule.onNodeWithText("Recents").assertIsSelected()

            // A second notification tapped while the dialer runs arrives as a new intent.
            it.onActivity { activity ->
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, summaryIntent("seed-courier"))
            }
            // The new intent switches the open Recents screen to the courier summary, with its
            // call-back button.
            composeRule.onNodeWithText("Call +15550004444").assertIsDisplayed()
        }
    }

    private fun summaryIntent(handoffId: String) = Intent(app, DialerActivity::class.java)
        .putExtra(DialerNavigationExtras.EXTRA_OPEN_SUMMARY_HANDOFF_ID, handoffId)
}
