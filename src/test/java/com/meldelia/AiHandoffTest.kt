/*
 * Robolectric tests of handing a live call over to an AI line. Tests sign in against a local
 * backend, open the active-call screen over fake Telecom calls, then check the handoff record, the
 * credit charges, the dial to the AI line, the conference merge and the call history. Other tests
 * call the handoff repository and the usage meter directly and read back what the server recorded.
 * ActiveCallManager is process-wide state, so signIn sets its account snapshot and AI
 * availability, and unbind clears both after every test.
 */
package com.meldelia

import android.Manifest
import android.content.Context
import android.telecom.Call
import android.telecom.TelecomManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meldelia.data.handoff.AiHandoffRequest
import com.meldelia.data.handoff.AiUsageMeteringManager
import com.meldelia.telecom.ActiveCallManager
import com.meldelia.ui.screen.ActiveCallActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import stubs.backend.BackendStandIn
import stubs.backend.ReviewerAccount

@RunWith(RobolectricTestRunner::class)
class AiHandoffTest {
    /**
     * The account starts with 20 credits, needs 3 to start the AI, and has AI_LINE as its AI
     * number. The later figures count down from here: 19 after a transfer and 17 after metering.
     */
    @get:Rule(order = 0)
    val backend = BackendRule(
        reviewer = ReviewerAccount("ana", "secret", "ana@example.com", credits = 20, minimumCreditsToStart = 3, aiTelephonyNumber = AI_LINE),
    )

    @get:Rule(order = 1)
    val composeRule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<CallGuardApplication>()
    /**
     * This is a getter, so backend.server is read when a test body runs, after the rule has been
     * applied, not when the test instance is built.
     */
    private val server get() = backend.server
    /**
     * A new fake Telecom comes with each test instance; unbind releases it after every test.
     */
    private val telecom = FakeTelecom()

    @After
    fun unbind() {
        telecom.unbind()
        // The manager outlives the test's app; other tests start as a fresh, signed-out process.
        ActiveCallManager.accountSnapshot = null
        // Passing false and 0 clears any low-credit warning and balance, so the next test starts
        // with the AI unavailable.
        ActiveCallManager.refreshAiAvailability(false, 0)
    }

    /** Signs in and applies the account as the dialer does with each snapshot (ApplyAccountSnapshotHandler). */
    private fun signIn() {
        // The exchange carries both the session and the account snapshot; the snapshot's balance
        // seeds the local credit store and the manager's availability check alike.
        val exchange = app.container.accountRepository.signInWithReviewerCredentials("ana", "secret")
        app.container.authRepository.saveSession(exchange.session)
        app.container.creditRepository.setCredits(exchange.accountSnapshot.creditBalance)
        // The same order as the snapshot handler: store the snapshot, then refresh availability
        // with its balance.
        ActiveCallManager.accountSnapshot = exchange.accountSnapshot
        ActiveCallManager.refreshAiAvailability(true, exchange.accountSnapshot.creditBalance)
    }

    /**
     * Preconditions for every screen test: signed in, the AI-assist preference set before the
     * screen opens, and one active call "call-1" from CALLER.
     */
    private fun openCallScreen(aiAssist: Boolean): ActivityScenario<ActiveCallActivity> {
        signIn()
        app.container.appPreferences.aiAssistEnabled = aiAssist
        telecom.add(parcelableCall("call-1", CALLER, Call.STATE_ACTIVE))
        return telecom.openScreen()
    }

    @Test
    fun transferCreatesHandoffDialsTheAiAndEndingTheCallCompletesIt() {
        // Only this test grants CALL_PHONE, and it is the only one that expects an outgoing call
        // to the AI line.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        openCallScreen(aiAssist = true)

        composeRule.onNodeWithText("Transfer to AI").performClick()
        // The click returns before the handoff request completes, so wait until the manager
        // publishes a handoff status.
        awaitTrue { ActiveCallManager.uiState.value.aiHandoffStatus != null }

        // single() also checks that exactly one handoff was created.
        val handoffId = server.handoffIds("ana").single()
        assertEquals(CALLER, app.container.aiHandoffRepository.fetchRecentSummaries().single().phoneNumber)
        // 20 credits less the start cost of 1 gives 19, on the server and in the local repository
        // alike.
        assertEquals(19, server.credits("ana"))
        assertEquals(19, app.container.creditRepository.getCredits())
        composeRule.onNodeWithText("AI handoff: queued").assertExists()
        val telecomManager = shadowOf(app.getSystemService(Context.TELECOM_SERVICE) as TelecomManager)
        // schemeSpecificPart of the tel: address is the bare number, so it compares directly with
        // AI_LINE.
        assertEquals(AI_LINE, telecomManager.lastOutgoingCall.address.schemeSpecificPart)

        // Telecom adds the AI's line; once it answers, the app merges it with the caller.
        telecom.add(parcelableCall("ai-leg", AI_LINE, Call.STATE_DIALING, direction = Call.Details.DIRECTION_OUTGOING))
        // The AI leg turning from dialing to active is the step the merge waits for; the request
        // lists the AI leg first, then the caller.
        telecom.update(parcelableCall("ai-leg", AI_LINE, Call.STATE_ACTIVE, direction = Call.Details.DIRECTION_OUTGOING))
        assertTrue(telecom.requests.contains("conference(ai-leg, call-1)"))
        // Telecom joins them in a conference, which has no number: the screen still names the caller.
        telecom.add(parcelableCall("conf", "", Call.STATE_ACTIVE, children = listOf("ai-leg", "call-1")))
        // Both legs are updated to name "conf" as their parent, as Telecom reports them once
        // merged.
        telecom.update(parcelableCall("ai-leg", AI_LINE, Call.STATE_ACTIVE, direction = Call.Details.DIRECTION_OUTGOING, parent = "conf"))
        telecom.update(parcelableCall("call-1", CALLER, Call.STATE_ACTIVE, parent = "conf"))
        composeRule.onNodeWithText(CALLER).assertExists()

        // The caller hanging up ends the handoff; the server's status and its usage events arrive
        // asynchronously, so both are awaited.
        telecom.update(parcelableCall("call-1", CALLER, Call.STATE_DISCONNECTED))
        awaitTrue { server.handoffStatus(handoffId) == "completed" }
        awaitTrue { server.usageEvents(handoffId).map { it.eventType } == listOf("ai_mode_started", "ai_mode_ended") }
        // Only the handed-off call is in the history, not the AI's line.
        telecom.update(parcelableCall("ai-leg", AI_LINE, Call.STATE_DISCONNECTED, direction = Call.Details.DIRECTION_OUTGOING))
        // The AI leg has also disconnected by now, yet the stored events hold only CALLER.
        assertEquals(listOf(CALLER), app.container.callEventStore.events.value.map { it.phoneNumber })
    }

    @Test
    fun transferIsHiddenWithAiAssistOffOrBelowTheAccountMinimum() {
        // The first screen opens with AI assist off and is closed before the preference changes.
        val withoutAiAssist = openCallScreen(aiAssist = false)
        composeRule.onNodeWithText(CALLER).assertExists()
        composeRule.onNodeWithText("Transfer to AI").assertDoesNotExist()
        withoutAiAssist.close()

        app.container.appPreferences.aiAssistEnabled = true
        // The fake call stays registered, so the reopened screen shows the same call with the
        // transfer button now present.
        telecom.openScreen()
        composeRule.onNodeWithText("Transfer to AI").assertExists()

        // The dialer passes the balance before the snapshot; the account's minimum of 3 still decides.
        val snapshot = ActiveCallManager.accountSnapshot
        ActiveCallManager.accountSnapshot = null
        ActiveCallManager.refreshAiAvailability(showWarning = true, remainingCredits = 2)
        ActiveCallManager.accountSnapshot = snapshot
        assertFalse(ActiveCallManager.uiState.value.isAiAvailable)
        composeRule.onNodeWithText("Transfer to AI").assertDoesNotExist()
        composeRule.onNodeWithText("Not enough credits for the AI (2 left).").assertExists()
    }

    @Test
    fun refusedHandoffShowsTheServersMessageAndDialsNothing() {
        openCallScreen(aiAssist = true)
        // Only the server's balance drops to 1; the app still holds 20, so the button shows and
        // the server's refusal is what is tested.
        server.setCredits("ana", 1)

        composeRule.onNodeWithText("Transfer to AI").performClick()
        // The refusal arrives asynchronously as a message in the UI state.
        awaitTrue { ActiveCallManager.uiState.value.aiHandoffMessage != null }

        // The server's own reason shows, so the user learns what is missing.
        composeRule.onNodeWithText("needs 3 credits", substring = true).assertExists()
        // After a refusal the button stays, no handoff exists on the server and nothing is dialed.
        composeRule.onNodeWithText("Transfer to AI").assertExists()
        assertTrue(server.handoffIds("ana").isEmpty())
        val telecomManager = shadowOf(app.getSystemService(Context.TELECOM_SERVICE) as TelecomManager)
        assertTrue(telecomManager.allOutgoingCalls.isEmpty())
    }

    @Test
    fun anAccountWithoutAnAiLineGetsNoNumberToDial() {
        // The server sends the missing number as JSON null.
        val withoutAiLine = BackendStandIn(reviewers = listOf(ReviewerAccount("ana", "secret", "ana@example.com"))).start()
        try {
            // Pointed at before signIn, so the sign-in and the handoff request both go to this
            // server; finally stops it even when the assertion fails.
            app.container.appPreferences.backendBaseUrl = withoutAiLine.baseUrl
            signIn()
            assertNull(app.container.aiHandoffRepository.requestHandoff(request()).telephonyTargetNumber)
        } finally {
            withoutAiLine.stop()
        }
    }

    @Test
    fun meteringReportsWhileAiRunsAndBillsTheElapsedMinutes() {
        signIn()
        val handoff = app.container.aiHandoffRepository.requestHandoff(request())
        // A 100 ms interval makes heartbeats come quickly; two or more events means the start
        // report plus at least one heartbeat.
        val metering = AiUsageMeteringManager(app.container.creditRepository, app.container.aiHandoffRepository, reportIntervalMillis = 100)

        metering.start(handoff.handoffId, handoff.meteringSessionId!!)
        awaitTrue { server.usageEvents(handoff.handoffId).size >= 2 }
        // Advancing the Robolectric clock by 90 seconds gives an elapsed time of 90 without
        // waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90))
        metering.stop()
        awaitTrue { server.usageEvents(handoff.handoffId).last().eventType == "ai_mode_ended" }

        val events = server.usageEvents(handoff.handoffId)
        assertEquals("ai_mode_started", events.first().eventType)
        assertTrue(events.any { it.eventType == "ai_mode_heartbeat" })
        assertEquals(90, events.last().aiModeElapsedSeconds)
        // 20, less 1 to start and 2 for the two minutes begun.
        assertEquals(17, server.credits("ana"))
        // The local balance follows the server asynchronously.
        awaitTrue { app.container.creditRepository.getCredits() == 17 }
        assertFalse(metering.isRunning)
    }

    @Test
    fun failedUsageReportIsLoggedAndTheNextStillRuns() {
        signIn()
        val handoff = app.container.aiHandoffRepository.requestHandoff(request())
        val metering = AiUsageMeteringManager(app.container.creditRepository, app.container.aiHandoffRepository)
        // Sessions are revoked before the meter starts, so its first report fails and is logged
        // under the AiUsageMetering tag.
        server.revokeAllSessions()

        metering.start(handoff.handoffId, handoff.meteringSessionId!!)
        awaitTrue { ShadowLog.getLogsForTag("AiUsageMetering").isNotEmpty() }
        // Signing in again gives a fresh session, so the end report goes through; the failed start
        // is not retried, leaving only ai_mode_ended.
        signIn()
        metering.stop()

        awaitTrue { server.usageEvents(handoff.handoffId).isNotEmpty() }
        assertEquals(listOf("ai_mode_ended"), server.usageEvents(handoff.handoffId).map { it.eventType })
    }

    @Test
    fun pendingCommandsAreFetchedAndTheirStatusReported() {
        signIn()
        val repository = app.container.aiHandoffRepository
        val handoff = repository.requestHandoff(request())
        // The server queues an end_call command with a payload for this handoff.
        val commandId = server.addCommand(handoff.handoffId, "end_call", mapOf("reason" to "caller left"))

        val pending = repository.fetchPendingCommands(handoff.handoffId).single()
        // The id, type and payload are compared in one assertion through a Triple.
        assertEquals(Triple(commandId, "end_call", mapOf<String, Any?>("reason" to "caller left")), Triple(pending.commandId, pending.type, pending.payload))
        repository.updateCommandStatus(handoff.handoffId, commandId, "completed", "call ended")
        assertEquals("completed" to "call ended", server.commands(handoff.handoffId).single().let { it.status to it.resultDetail })
        // A command reported as completed is no longer returned as pending.
        assertTrue(repository.fetchPendingCommands(handoff.handoffId).isEmpty())
    }

    /**
     * Per-minute billing at 1 credit to start and 1 per minute, the rates behind the credit counts
     * above.
     */
    private fun request() = AiHandoffRequest(
        userId = null,
        phoneNumber = CALLER,
        contactName = null,
        spamLabel = null,
        spamScore = null,
        suggestedDecision = "assist",
        aiCharacterId = null,
        handoffMode = "live_call",
        billingMode = "per_minute",
        aiStartCreditCost = 1,
        aiCreditsPerMinute = 1,
        chargeOnlyWhenAiModeEnabled = true,
    )

    private companion object {
        const val CALLER = "+15550100"
        const val AI_LINE = "+15550199"
    }
}
