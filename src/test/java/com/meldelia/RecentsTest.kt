/*
 * Checks the Recents tab against a call history recorded before launch and a backend, started by
 * BackendRule, that holds three seeded handoffs. Rule order carries it. The backend is up, its URL
 * is stored and, in RecentsSummariesTest, the reviewer is signed in first. RecentsCallsTest then
 * writes the history, and only then does the compose rule launch DialerActivity, which reads all
 * of it on start. RecentsCallsTest covers the call list, the missed filter, calling back and the
 * summaries' sign-in prompt. RecentsSummariesTest covers loading, filtering, AI replies and a
 * failed reload.
 */
package com.meldelia

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.meldelia.data.screening.CallDirection
import com.meldelia.data.screening.CallEvent
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecentsCallsTest {
    private val app: CallGuardApplication get() = ApplicationProvider.getApplicationContext()

    @get:Rule(order = 0)
    val backend = BackendRule(seedHandoffsJson = RecentsSummariesTest.SEED)

    // The history exists before the dialer opens, as after earlier calls.
    @get:Rule(order = 1)
    val history = object : ExternalResource() {
        override fun before() {
            // CALL_PHONE is held before launch, so tapping a number below starts the call with no
            // permission request.
            shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
            val now = System.currentTimeMillis()
            // The incoming call is a minute older than the missed one. The missed call has no
            // name, so the list shows its number instead.
            app.container.callEventStore.record(CallEvent(CallEvent.idFor("+15550001111", now - 60_000), "+15550001111", "Alice", CallDirection.INCOMING, now - 60_000))
            app.container.callEventStore.record(CallEvent(CallEvent.idFor("+15550002222", now), "+15550002222", null, CallDirection.MISSED, now))
        }
    }

    @get:Rule(order = 2)
    val composeRule = createAndroidComposeRule<DialerActivity>()

    @Test
    fun callsAreListedFilteredAndDialedBackAndMarkedSeen() {
        // Label and badge merge into one node; the badge counts both calls, not only the missed
        // one.
        composeRule.onNode(hasText("Recents") and hasText("2")).assertExists()

        composeRule.onNodeWithText("Recents").performClick()
        composeRule.onNodeWithText("Alice").assertIsDisplayed()
        composeRule.onNodeWithText("+15550002222").assertIsDisplayed()
        // Opening the tab marks the calls seen: the badge goes and the last-viewed time is stored.
        composeRule.onNode(hasText("Recents") and hasText("2")).assertDoesNotExist()
        assertTrue(app.container.appPreferences.lastViewedRecentsTimestamp > 0)

        composeRule.onNodeWithText("Missed").performClick()
        // The Missed filter hides the incoming call.
        composeRule.onAllNodesWithText("Alice").assertCountEquals(0)
        composeRule.onNodeWithText("+15550002222").performClick()
        val call = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The + of the number is percent-encoded in the tel: URI as %2B.
        assertEquals("tel:%2B15550002222", call.data.toString())

        // Signed out, the summaries section asks for a sign-in instead of listing anything.
        composeRule.onNodeWithText("Summaries").performClick()
        composeRule.onNodeWithText("Sign in to see the summaries of calls the AI handled.").assertIsDisplayed()
        // Signing in from there shows the account's summaries.
        composeRule.onNodeWithText("Reviewer sign-in").performClick()
        // Sign-in and loading run asynchronously; the wait ends once a seeded summary appears and
        // fails after 10 seconds.
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("Dentist").fetchSemanticsNodes().isNotEmpty() }
    }
}

@RunWith(RobolectricTestRunner::class)
class RecentsSummariesTest {
    /**
     * The reviewer is signed in while this rule starts, so the activity opens with a session and 5
     * credits.
     */
    @get:Rule(order = 0)
    val backend = BackendRule(signedIn = true, seedHandoffsJson = SEED)

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<DialerActivity>()

    private fun waitForText(text: String) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun summariesLoadFilterAndReplyWithAi() {
        composeRule.onNodeWithText("Recents").performClick()
        composeRule.onNodeWithText("Summaries").performClick()
        waitForText("Dentist")
        composeRule.onNodeWithText("Courier").assertIsDisplayed()
        composeRule.onNodeWithText("Unknown caller").assertIsDisplayed()

        // Ignored shows only handoffs whose callback candidate was ignored, so the dentist's
        // pending one goes.
        composeRule.onNodeWithText("Ignored").performClick()
        composeRule.onAllNodesWithText("Dentist").assertCountEquals(0)
        composeRule.onNodeWithText("Courier").assertIsDisplayed()

        composeRule.onNodeWithText("All calls").performClick()
        composeRule.onNodeWithText("Dentist").performClick()
        composeRule.onNodeWithText("Hi, I need to move Tuesday's appointment.").assertIsDisplayed()
        composeRule.onNodeWithText("Reply with AI").performClick()
        // The reply starts an AI callback. The server charges 2 of the 5 credits, leaving 3, and
        // marks the candidate called_back.
        waitForText("AI callback started; 2 credits charged.")
        assertEquals(3, backend.app.container.creditRepository.getCredits())
        assertEquals("called_back", backend.server.callbackCandidateStatus("seed-dentist"))
    }

    @Test
    fun aFailedLoadKeepsTheListAndShowsWhy() {
        composeRule.onNodeWithText("Recents").performClick()
        composeRule.onNodeWithText("Summaries").performClick()
        waitForText("Dentist")
        // The start, the tab and the chip each began a load, and they may end in any order: all
        // end before the sessions go, so none clears the failure's message.
        composeRule.waitUntil(10_000) { composeRule.activity.lifecycleScope.coroutineContext.job.children.none() }

        // With every session gone, the next load gets a 401. Its message is shown while the
        // earlier list stays.
        backend.server.revokeAllSessions()
        composeRule.onNodeWithText("Summaries").performClick()
        waitForText("This session is unknown or was signed out. Sign in again.")
        composeRule.onNodeWithText("Dentist").assertIsDisplayed()
    }

    companion object {
        /**
         * Three handoffs: one with a pending callback candidate and a transcript, one whose
         * candidate was ignored, and one with no candidate at all.
         */
        val SEED = """
            {"handoffs": [
              {"handoffId": "seed-dentist", "phoneNumber": "+15550003333", "contactName": "Dentist",
               "transcriptSummary": "Wants to move the appointment.", "transcriptText": "Hi, I need to move Tuesday's appointment.",
               "callbackCandidateNumber": "+15550003333", "callbackCandidateStatus": "pending", "updatedAt": "2026-12-01T10:00:00Z"},
              {"handoffId": "seed-courier", "phoneNumber": "+15550004444", "contactName": "Courier",
               "transcriptSummary": "Parcel at the door.", "callbackCandidateNumber": "+15550004444",
               "callbackCandidateStatus": "ignored", "updatedAt": "2026-12-01T09:00:00Z"},
              {"handoffId": "seed-unknown", "phoneNumber": "+15550005555", "contactName": "Unknown caller",
               "transcriptSummary": "Hung up.", "updatedAt": "2026-12-01T08:00:00Z"}
            ]}
        """.trimIndent()
    }
}
