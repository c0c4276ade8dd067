/*
 * Robolectric tests that play Android telecom's side for the app's in-call and screening services.
 * FakeTelecom binds the in-call service through its real binder interface, hands it a proxy
 * adapter that notes each request as a string, and feeds it calls built by parcelableCall. After
 * each binder call it idles the main looper, so the service's posted work has run before the test
 * looks. Tests open ActiveCallActivity, click its Compose controls, and then check the noted
 * requests, the notifications and the events in the app container's call event store. screen
 * drives the screening service the same way and reads its response from Robolectric's shadow.
 */
package com.meldelia

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.CallScreeningService
import android.telecom.Connection
import android.telecom.InCallService
import android.telecom.ParcelableCall
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import com.meldelia.data.screening.CallDirection
import com.meldelia.telecom.ActiveCallManager
import com.meldelia.telecom.CallGuardInCallService
import com.meldelia.telecom.CallGuardScreeningService
import com.meldelia.ui.screen.ActiveCallActivity
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCallScreeningService
import org.robolectric.util.ReflectionHelpers

/**
 * Plays telecom's side of the in-call service's binder: it binds the app's service, gives it an
 * adapter that records what the app asks of telecom, and hands it calls as ParcelableCalls.
 */
internal class FakeTelecom {
    /**
     * Each entry reads "method(args)" in the order the app called, and tests match exact strings,
     * so argument formatting matters.
     */
    val requests = mutableListOf<String>()
    /**
     * Every scenario that openScreen launches, kept so unbind can close them.
     */
    private val screens = mutableListOf<ActivityScenario<ActiveCallActivity>>()
    /**
     * create() runs the service's onCreate now; binding happens in init.
     */
    private val controller = Robolectric.buildService(CallGuardInCallService::class.java).create()
    private val binder: IInCallService

    init {
        val service = controller.get()
        // Robolectric's shadow pre-builds a Phone whose adapter leads nowhere; without it the
        // service takes telecom's adapter, as on a device.
        ReflectionHelpers.setField(service, "mPhone", null)
        // Binds through onBind and the IInCallService stub as telecom does, rather than calling
        // the service's methods directly.
        binder = IInCallService.Stub.asInterface(service.onBind(Intent(InCallService.SERVICE_INTERFACE)))
        // Android's InCallService builds its Phone from this adapter, so it has to be set before
        // any call is added.
        binder.setInCallAdapter(recorder<IInCallAdapter>(requests))
        // Audio starts on the earpiece with both earpiece and speaker supported, so the Speaker
        // control has a route to switch to.
        binder.onCallAudioStateChanged(CallAudioState(false, CallAudioState.ROUTE_EARPIECE, EARPIECE_AND_SPEAKER))
        // Binder calls are posted to the service's handler on the main looper, and idling runs
        // them.
        idle()
    }

    /**
     * Like update, this idles after the binder call, so the service has handled the call before
     * the caller asserts.
     */
    fun add(call: ParcelableCall) {
        binder.addCall(call)
        idle()
    }

    fun update(call: ParcelableCall) {
        binder.updateCall(call)
        idle()
    }

    /** Opens the call screen the service asked for (by default the one any call opens). */
    fun openScreen(intent: Intent = ActiveCallActivity.intent(ApplicationProvider.getApplicationContext())) =
        ActivityScenario.launch<ActiveCallActivity>(intent).also { screens += it }

    fun unbind() {
        // A screen left open would keep following ActiveCallManager, which outlives the test.
        screens.forEach { it.close() }
        // Unbinding and then destroying runs the service's teardown, as telecom's unbinding would.
        controller.unbind().destroy()
        idle()
    }

    companion object {
        /**
         * A bitmask of supported routes, combined with or.
         */
        const val EARPIECE_AND_SPEAKER = CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER
    }
}

/**
 * A fixed creation time, so every built call carries the same timestamp.
 */
internal const val CREATED_AT = 1_700_000_000_000L

/**
 * Builds the parcel telecom would send. Mute and hold capabilities are always set, and the
 * conference property is set only when children are given: children ["a", "b"] gives
 * PROPERTY_CONFERENCE, and none gives 0.
 */
internal fun parcelableCall(
    id: String,
    number: String,
    state: Int,
    direction: Int = Call.Details.DIRECTION_INCOMING,
    verification: Int = Connection.VERIFICATION_STATUS_NOT_VERIFIED,
    parent: String? = null,
    children: List<String> = emptyList(),
): ParcelableCall = ParcelableCall.ParcelableCallBuilder()
    .setId(id)
    .setState(state)
    .setHandle(Uri.fromParts("tel", number, null))
    .setCapabilities(Call.Details.CAPABILITY_MUTE or Call.Details.CAPABILITY_HOLD)
    .setCreationTimeMillis(CREATED_AT)
    .setCallDirection(direction)
    .setCallerNumberVerificationStatus(verification)
    .setParentCallId(parent)
    .setChildCallIds(children)
    .setProperties(if (children.isEmpty()) 0 else Call.Details.PROPERTY_CONFERENCE)
    .setConferenceableCallIds(emptyList())
    .createParcelableCall()

/**
 * Runs the tasks currently due on Robolectric's paused main looper.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits for work on other threads, running what they post to the main thread meanwhile. */
internal fun awaitTrue(condition: () -> Boolean) {
    // 10 seconds in nanoseconds, measured with nanoTime, which is monotonic.
    val deadline = System.nanoTime() + 10_000_000_000L
    while (!condition()) {
        // Throws IllegalStateException once the deadline passes with the condition still false.
        check(System.nanoTime() < deadline) { "Timed out waiting" }
        idle()
        // Gives the other threads time to run between polls.
        Thread.sleep(20)
    }
}

/** A binder interface of telecom's that notes each call made on it. */
internal inline fun <reified T> recorder(requests: MutableList<String>): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        requests += "${method.name}(${args.orEmpty().joinToString()})"
        // Nothing is forwarded anywhere; the call is only noted.
        null
    } as T

@RunWith(RobolectricTestRunner::class)
class ActiveCallTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<CallGuardApplication>()
    private val telecom = FakeTelecom()

    @After
    fun unbind() = telecom.unbind()

    @Test
    fun incomingCallOpensTheCallScreenWithItsNumber() {
        // A ringing incoming call makes the service start ActiveCallActivity itself; the test
        // reads that intent and launches it.
        telecom.add(parcelableCall("call-1", "+15550100", Call.STATE_RINGING))

        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ActiveCallActivity::class.java.name, opened.component?.className)
        telecom.openScreen(opened)
        composeRule.onNodeWithText("+15550100").assertExists()
        composeRule.onNodeWithText("Incoming call").assertExists()
        composeRule.onNodeWithText("Answer").performClick()
        // The arguments are the call id and video state 0, which is audio only.
        assertTrue(telecom.requests.contains("answerCall(call-1, 0)"))
    }

    @Test
    fun muteSpeakerAndDtmfDigitReachTheCall() {
        telecom.add(parcelableCall("call-1", "+15550100", Call.STATE_ACTIVE))
        telecom.openScreen()

        composeRule.onNodeWithText("Mute").performClick()
        composeRule.onNodeWithText("Speaker").performClick()
        composeRule.onNodeWithText("Keypad").performClick()
        composeRule.onNodeWithText("5").performClick()

        assertTrue(telecom.requests.contains("mute(true)"))
        // A Speaker click asks telecom for ROUTE_SPEAKER, with null as the second argument.
        assertTrue(telecom.requests.contains("setAudioRoute(${CallAudioState.ROUTE_SPEAKER}, null)"))
        assertTrue(telecom.requests.contains("playDtmfTone(call-1, 5)"))
    }

    @Test
    fun endingTheCallClosesTheScreenDropsTheNotificationAndRecordsIt() {
        telecom.add(parcelableCall("call-1", "+15550100", Call.STATE_RINGING))
        // Going from ringing to active counts the call as answered, so it is recorded as incoming
        // rather than missed.
        telecom.update(parcelableCall("call-1", "+15550100", Call.STATE_ACTIVE))
        val scenario = telecom.openScreen()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The single notification's tap intent leads back to the call screen.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(ActiveCallActivity::class.java.name, tap.component?.className)

        composeRule.onNodeWithText("End call").performClick()
        assertTrue(telecom.requests.contains("disconnectCall(call-1)"))
        // The app only asked for the disconnect; this is telecom confirming that the call ended.
        telecom.update(parcelableCall("call-1", "+15550100", Call.STATE_DISCONNECTED))
        composeRule.waitForIdle()

        // The screen finishes itself once the call ends.
        scenario.onActivity { assertTrue(it.isFinishing) }
        assertTrue(notifications.allNotifications.isEmpty())
        val event = app.container.callEventStore.events.value.single()
        assertEquals(CallDirection.INCOMING, event.direction)
        assertEquals("+15550100", event.phoneNumber)
    }

    @Test
    fun declinedCallIsMissedAndMergesWithItsScreeningResult() {
        app.container.appPreferences.autoSilenceLikelySpam = true
        val call = parcelableCall("call-1", "+15550100", Call.STATE_RINGING, verification = Connection.VERIFICATION_STATUS_FAILED)
        // Screening runs before telecom adds the call, in the order telecom uses.
        val response = screen(call)
        // With auto-silence on and verification failed, screening silences the call but does not
        // block it.
        assertTrue(response.silenceCall)
        assertFalse(response.disallowCall)

        telecom.add(call)
        telecom.openScreen()
        composeRule.onNodeWithText("Decline").performClick()
        // false and null mean the call is rejected without a text reply.
        assertTrue(telecom.requests.contains("rejectCall(call-1, false, null)"))
        telecom.update(parcelableCall("call-1", "+15550100", Call.STATE_DISCONNECTED))

        // There is one event, not two: the screening record and the call's end merge into a single
        // MISSED event that keeps the screening label and the silenced flag.
        val event = app.container.callEventStore.events.value.single()
        assertEquals(CallDirection.MISSED, event.direction)
        assertEquals("verification_failed", event.spamLabel)
        assertTrue(event.silenced)
    }

    @Test
    fun unverifiedCallRingsWhenAutoSilenceIsOffAndOutgoingCallsAreNotScreened() {
        app.container.appPreferences.autoSilenceLikelySpam = false
        val failed = parcelableCall("call-1", "+15550100", Call.STATE_RINGING, verification = Connection.VERIFICATION_STATUS_FAILED)
        // With auto-silence off, a failed verification still records an event labelled
        // verification_failed, but the call rings.
        assertFalse(screen(failed).silenceCall)
        assertEquals("verification_failed", app.container.callEventStore.events.value.single().spamLabel)

        app.container.appPreferences.autoSilenceLikelySpam = true
        val outgoing = parcelableCall("call-2", "+15550111", Call.STATE_DIALING, direction = Call.Details.DIRECTION_OUTGOING)
        assertFalse(screen(outgoing).silenceCall)
        // The outgoing call was not screened, so no event was added and the count stays at 1.
        assertEquals(1, app.container.callEventStore.events.value.size)
    }

    @Test
    fun outgoingCallIsRecordedAsOutgoingEvenUnanswered() {
        val outgoing = parcelableCall("call-1", "+15550111", Call.STATE_DIALING, direction = Call.Details.DIRECTION_OUTGOING)
        telecom.add(outgoing)
        telecom.update(parcelableCall("call-1", "+15550111", Call.STATE_DISCONNECTED, direction = Call.Details.DIRECTION_OUTGOING))

        assertEquals(CallDirection.OUTGOING, app.container.callEventStore.events.value.single().direction)
        // Ending an outgoing call that was never answered leaves the call UI hidden.
        assertFalse(ActiveCallManager.uiState.value.isVisible)
    }

    /** Binds the screening service and asks it to screen [call], as telecom does. */
    private fun screen(call: ParcelableCall): CallScreeningService.CallResponse {
        // A fresh service for each screening, bound through its binder as telecom does.
        val service = Robolectric.buildService(CallGuardScreeningService::class.java).create().get()
        val binder = ICallScreeningService.Stub.asInterface(service.onBind(Intent(CallScreeningService.SERVICE_INTERFACE)))
        // Adapter calls go to a throwaway list; the response is read from the shadow instead.
        binder.screenCall(recorder<ICallScreeningAdapter>(mutableListOf()), call)
        idle()
        // The Optional's get() throws NoSuchElementException if the service never called
        // respondToCall.
        return Shadow.extract<ShadowCallScreeningService>(service).lastRespondToCallInput.get().callResponse
    }
}
