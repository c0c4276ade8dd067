package com.meldelia

import android.Manifest
import android.content.Context
import android.telecom.Call
import android.telecom.TelecomManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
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
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<CallGuardApplication>()
    private val telecom = FakeTelecom()
    private val server = BackendStandIn(
        reviewers = listOf(
            ReviewerAccount("ana", "secret", "ana@example.com", credits = 20, minimumCreditsToStart = 3, aiTelephonyNumber = AI_LINE),
        ),
    ).start()

    @After
    fun stop() {
        telecom.unbind()
        server.stop()
    }

    /** Signs in and applies the account as the dialer does with each snapshot (ApplyAccountSnapshotHandler). */
    private fun signIn() {
        app.container.appPreferences.backendBaseUrl = server.baseUrl
        val exchange = app.container.accountRepository.signInWithReviewerCredentials("ana", "secret")
        app.container.authRepository.saveSession(exchange.session)
        app.container.creditRepository.setCredits(exchange.accountSnapshot.creditBalance)
        ActiveCallManager.accountSnapshot = exchange.accountSnapshot
        ActiveCallManager.refreshAiAvailability(true, exchange.accountSnapshot.creditBalance)
    }

    private fun openCallScreen(aiAssist: Boolean): ActivityScenario<ActiveCallActivity> {
        signIn()
        app.container.appPreferences.aiAssistEnabled = aiAssist
        telecom.add(parcelableCall("call-1", CALLER, Call.STATE_ACTIVE))
        return ActivityScenario.launch(ActiveCallActivity.intent(app))
    }

    @Test
    fun transferCreatesHandoffDialsTheAiAndEndingTheCallCompletesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        openCallScreen(aiAssist = true)

        composeRule.onNodeWithText("Transfer to AI").performClick()
        composeRule.waitUntil(10_000) { ActiveCallManager.uiState.value.aiHandoffStatus != null }

        val handoffId = server.handoffIds("ana").single()
        assertEquals(CALLER, app.container.aiHandoffRepository.fetchRecentSummaries().single().phoneNumber)
        assertEquals(19, server.credits("ana"))
        assertEquals(19, app.container.creditRepository.getCredits())
        composeRule.onNodeWithText("AI handoff: queued").assertExists()
        val telecomManager = shadowOf(app.getSystemService(Context.TELECOM_SERVICE) as TelecomManager)
        assertEquals(AI_LINE, telecomManager.lastOutgoingCall.address.schemeSpecificPart)

        // Telecom adds the AI's line; once it answers, the app merges it with the caller.
        telecom.add(parcelableCall("ai-leg", AI_LINE, Call.STATE_DIALING, direction = Call.Details.DIRECTION_OUTGOING))
        telecom.update(parcelableCall("ai-leg", AI_LINE, Call.STATE_ACTIVE, direction = Call.Details.DIRECTION_OUTGOING))
        assertTrue(telecom.requests.contains("conference(ai-leg, call-1)"))

        telecom.update(parcelableCall("call-1", CALLER, Call.STATE_DISCONNECTED))
        awaitTrue { server.handoffStatus(handoffId) == "completed" }
        awaitTrue { server.usageEvents(handoffId).map { it.eventType } == listOf("ai_mode_started", "ai_mode_ended") }
    }

    @Test
    fun transferIsHiddenWithAiAssistOffOrBelowTheAccountMinimum() {
        val scenario = openCallScreen(aiAssist = false)
        composeRule.onNodeWithText("Transfer to AI").assertDoesNotExist()

        // The setting is read again whenever the screen comes back.
        app.container.appPreferences.aiAssistEnabled = true
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        composeRule.onNodeWithText("Transfer to AI").assertExists()

        // The account asks for 3 credits to start.
        ActiveCallManager.refreshAiAvailability(showWarning = true, remainingCredits = 2)
        assertFalse(ActiveCallManager.uiState.value.isAiAvailable)
        composeRule.onNodeWithText("Transfer to AI").assertDoesNotExist()
        composeRule.onNodeWithText("Not enough credits for the AI (2 left).").assertExists()
    }

    @Test
    fun refusedHandoffShowsTheServersMessageAndDialsNothing() {
        openCallScreen(aiAssist = true)
        server.setCredits("ana", 1)

        composeRule.onNodeWithText("Transfer to AI").performClick()
        composeRule.waitUntil(10_000) { ActiveCallManager.uiState.value.aiHandoffMessage != null }

        composeRule.onNodeWithText("Starting the AI needs 3 credits; this account has 1. Top up to continue.").assertExists()
        composeRule.onNodeWithText("Transfer to AI").assertExists()
        assertTrue(server.handoffIds("ana").isEmpty())
        val telecomManager = shadowOf(app.getSystemService(Context.TELECOM_SERVICE) as TelecomManager)
        assertTrue(telecomManager.allOutgoingCalls.isEmpty())
    }

    @Test
    fun meteringReportsWhileAiRunsAndBillsTheElapsedMinutes() {
        signIn()
        val handoff = app.container.aiHandoffRepository.requestHandoff(request())
        val metering = AiUsageMeteringManager(app.container.creditRepository, app.container.aiHandoffRepository, reportIntervalMillis = 100)

        metering.start(handoff.handoffId, handoff.meteringSessionId!!)
        awaitTrue { server.usageEvents(handoff.handoffId).size >= 2 }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90))
        metering.stop()
        awaitTrue { server.usageEvents(handoff.handoffId).last().eventType == "ai_mode_ended" }

        val events = server.usageEvents(handoff.handoffId)
        assertEquals("ai_mode_started", events.first().eventType)
        assertTrue(events.any { it.eventType == "ai_mode_heartbeat" })
        assertEquals(90, events.last().aiModeElapsedSeconds)
        // 20, less 1 to start and 2 for the two minutes begun.
        assertEquals(17, server.credits("ana"))
        awaitTrue { app.container.creditRepository.getCredits() == 17 }
        assertFalse(metering.isRunning)
    }

    @Test
    fun failedUsageReportIsLoggedAndTheNextStillRuns() {
        signIn()
        val handoff = app.container.aiHandoffRepository.requestHandoff(request())
        val metering = AiUsageMeteringManager(app.container.creditRepository, app.container.aiHandoffRepository)
        server.revokeAllSessions()

        metering.start(handoff.handoffId, handoff.meteringSessionId!!)
        awaitTrue { ShadowLog.getLogsForTag("AiUsageMetering").isNotEmpty() }
        signIn()
        metering.stop()

        awaitTrue { server.usageEvents(handoff.handoffId).isNotEmpty() }
        assertEquals(listOf("ai_mode_ended"), server.usageEvents(handoff.handoffId).map { it.eventType })
    }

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

    private fun awaitTrue(condition: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "Timed out waiting" }
            idle()
            Thread.sleep(20)
        }
    }

    private companion object {
        const val CALLER = "+15550100"
        const val AI_LINE = "+15550199"
    }
}
