/*
 * Robolectric tests of the settings card that sets up busy forwarding to the AI voicemail line.
 * The card reads the carrier from the phone's operator names, dials that carrier's enable or
 * disable code, asks whether forwarding turned on, and keeps the carrier id and a verified flag in
 * preferences across activity recreation. Private extensions on the compose rule open the card,
 * fake the operator names, read the intent that was started and answer the result dialog. A second
 * class runs the card for an account with no target number and a shorter carrier list.
 */
package com.meldelia

import android.Manifest.permission.CALL_PHONE
import android.app.role.RoleManager
import android.content.Intent
import android.telephony.TelephonyManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.meldelia.data.voicemail.AiVoicemailCarrier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.ReviewerAccount

private typealias Screen = AndroidComposeTestRule<ActivityScenarioRule<DialerActivity>, DialerActivity>

private const val TARGET_LINE = "CallGuard AI voicemail number: +15550100200"
private const val NOT_CONFIGURED = "CallGuard AI voicemail number is not configured yet."
/**
 * The GSM enable code checked below, as the data string of a tel: URI, with + and #
 * percent-encoded.
 */
private const val GSM_ENABLE_TO_TARGET = "tel:**67*%2B15550100200%23"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class CarrierSetupTest {
    @get:Rule(order = 0)
    val backend = BackendRule(signedIn = true)

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<DialerActivity>()

    private val prefs get() = backend.app.container.appPreferences

    @Test
    fun aDetectedCarrierIsDialedAndANoReopensTheChooserAlsoAfterARestart() {
        // The card is ready once the target line has loaded from the account.
        composeRule.openCarrierCard(waitFor = TARGET_LINE)
        composeRule.detect(sim = "AT&T")
        // Without the dialer role or CALL_PHONE the code is opened with ACTION_DIAL, leaving the
        // user to place the call.
        composeRule.click("Confirm AT&T")
        composeRule.assertDialed(Intent.ACTION_DIAL, GSM_ENABLE_TO_TARGET)
        // Answering no keeps the carrier id but leaves it unverified, and shows the chooser again.
        composeRule.answerSetupResult("No")
        composeRule.onNodeWithText("That setup didn't look right. Choose a carrier and try again.").assertExists()
        composeRule.onNodeWithText("T-Mobile").assertExists()
        assertEquals("att" to false, prefs.aiVoicemailCarrierId to prefs.aiVoicemailCarrierVerified)
        // Recreating the activity shows that the carrier and the unverified state come back from
        // preferences.
        composeRule.activityRule.scenario.recreate()
        composeRule.openCarrierCard(waitFor = TARGET_LINE)
        composeRule.onNodeWithText("Carrier: AT&T").assertExists()
        composeRule.onNodeWithText("AI voicemail isn't set up yet").assertExists()
        composeRule.onNodeWithText("T-Mobile").assertExists()
    }

    @Test
    fun withTheDialerRoleAndCallPermissionTheCodeIsCalledAndAYesIsKeptAfterARestart() {
        // The role and the permission are granted first, and the activity is then recreated.
        shadowOf(backend.app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)
        shadowOf(backend.app).grantPermissions(CALL_PHONE)
        composeRule.activityRule.scenario.recreate()
        composeRule.openCarrierCard(waitFor = TARGET_LINE)
        // No SIM operator name: the network's is read instead.
        composeRule.detect(network = "Verizon Wireless")
        composeRule.click("Confirm Verizon")
        // With the dialer role and CALL_PHONE the code is placed directly with ACTION_CALL.
        composeRule.assertDialed(Intent.ACTION_CALL, "tel:*905550100200")
        // Asking to dial again places the same code again and then brings the dialog back.
        composeRule.answerSetupResult("Dial the code again")
        composeRule.assertDialed(Intent.ACTION_CALL, "tel:*905550100200")
        composeRule.answerSetupResult("Yes, it's on")
        composeRule.onNodeWithText("Verizon is set up for Ignore with AI.").assertExists()
        composeRule.activityRule.scenario.recreate()
        composeRule.openCarrierCard(waitFor = TARGET_LINE)
        composeRule.onNodeWithText("AI voicemail is set up").assertExists()
        composeRule.onNodeWithText("Carrier: Verizon").assertExists()
    }

    @Test
    fun anUnknownOperatorOpensTheChooserAndTheChosenCarrierIsTurnedOnOffAndReset() {
        composeRule.openCarrierCard(waitFor = TARGET_LINE)
        // An operator name that matches no carrier leads to the chooser with an explanation.
        composeRule.detect(sim = "Acme Mobile")
        composeRule.waitFor("CallGuard couldn't recognize your carrier. Choose it below.")
        composeRule.click("T-Mobile")
        composeRule.click("Turn on busy forwarding for T-Mobile")
        composeRule.assertDialed(Intent.ACTION_DIAL, GSM_ENABLE_TO_TARGET)
        composeRule.click("Turn off busy forwarding")
        // Turning forwarding off also goes through ACTION_DIAL, using the GSM disable code below,
        // percent-encoded.
        composeRule.assertDialed(Intent.ACTION_DIAL, "tel:%23%2367%23")
        composeRule.click("Reset carrier setup")
        // A reset clears the carrier id to an empty string and the verified flag to false.
        assertEquals("" to false, prefs.aiVoicemailCarrierId to prefs.aiVoicemailCarrierVerified)
        composeRule.onNodeWithText("Carrier: T-Mobile").assertDoesNotExist()
    }

    @Test
    fun eachCarrierHasItsNetworksBusyForwardingCodes() {
        // Maps each carrier id to its enable code for a formatted number and its disable code; the
        // expected values show that spaces, parentheses and dashes are dropped.
        val codes = AiVoicemailCarrier.entries.associate { carrier ->
            carrier.id to listOf(carrier.buildEnableBusyForwardingCode("+1 (555) 010-0200"), carrier.buildDisableBusyForwardingCode())
        }
        val gsm = listOf("**67*+15550100200#", "##67#")
        assertEquals(mapOf("att" to gsm, "tmobile" to gsm, "verizon" to listOf("*905550100200", "*900")), codes)
        assertEquals(AiVoicemailCarrier.VERIZON, AiVoicemailCarrier.fromId("verizon"))
        // fromId returns null for a null id and for an unknown one; the elvis makes a single
        // assertion cover both.
        assertNull(AiVoicemailCarrier.fromId(null) ?: AiVoicemailCarrier.fromId("sprint"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class CarrierSetupWithoutTargetNumberTest {
    @get:Rule(order = 0)
    val backend = BackendRule(
        signedIn = true,
        reviewer = ReviewerAccount(
            username = BackendRule.REVIEWER,
            password = BackendRule.PASSWORD,
            email = "reviewer@example.test",
            voicemailTargetNumber = null,
            supportedCarriers = listOf("tmobile", "verizon"),
        ),
    )

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<DialerActivity>()

    @Test
    fun theChooserOffersTheAccountsCarriersAndTurningOnOnlySaysTheNumberIsMissing() {
        composeRule.openCarrierCard(waitFor = NOT_CONFIGURED)
        composeRule.detect(sim = "Acme Mobile")
        // Until the account is read every known carrier is offered; then only the account's.
        composeRule.waitUntil(10_000) { composeRule.has("T-Mobile") && !composeRule.has("AT&T") }
        composeRule.click("T-Mobile")
        composeRule.click("Turn on busy forwarding for T-Mobile")
        // Two nodes now show the message, the card's own line and the reply to turning on, and
        // nothing is started; the carrier stays unverified.
        composeRule.onAllNodesWithText(NOT_CONFIGURED).assertCountEquals(2)
        assertNull(shadowOf(composeRule.activity).nextStartedActivity)
        assertEquals(false, backend.app.container.appPreferences.aiVoicemailCarrierVerified)
    }
}

/**
 * fetchSemanticsNodes returns an empty list instead of failing, so this can be polled inside
 * waitUntil.
 */
private fun Screen.has(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

private fun Screen.waitFor(text: String) = waitUntil(10_000) { has(text) }

private fun Screen.click(text: String) {
    // Waits up to 10 seconds for the text to appear, clicks it, then waits for idle so the click's
    // effects settle before the next step.
    waitFor(text)
    onNodeWithText(text).performClick()
    waitForIdle()
}

private fun Screen.openCarrierCard(waitFor: String) {
    // Opens the Settings tab, then the card.
    click("Settings")
    click("Set up carrier")
    waitFor(waitFor)
}

/** Sets the operator names the phone reports, then presses the card's "Set up carrier" button. */
private fun Screen.detect(sim: String = "", network: String = "") {
    shadowOf(activity.getSystemService(TelephonyManager::class.java)).apply {
        setSimOperatorName(sim)
        setNetworkOperatorName(network)
    }
    // Two nodes carry this text once the card is open; the second one is pressed.
    onAllNodesWithText("Set up carrier")[1].performClick()
}

private fun Screen.assertDialed(action: String, uri: String) {
    // nextStartedActivity removes the intent it returns, so two checks in a row match two dials;
    // with none started, both sides of the pair are null.
    val dial = shadowOf(activity).nextStartedActivity
    assertEquals(action to uri, dial?.action to dial?.dataString)
}

/** The user returns from the dialer and answers the dialog that asks whether forwarding is on. */
private fun Screen.answerSetupResult(answer: String) {
    // Dropping to STARTED and back to RESUMED gives the activity a fresh resume, which is what
    // brings up the question.
    activityRule.scenario.moveToState(Lifecycle.State.STARTED)
    activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    waitFor("Did busy forwarding turn on?")
    click(answer)
}
