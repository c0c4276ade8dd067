// Call.state (Android 12) and setAudioRoute (Android 14) are deprecated, but their replacements
// don't exist on Android 10, the oldest release the app runs on.
@file:Suppress("DEPRECATION")

package com.meldelia.telecom

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log
import com.meldelia.AppContainer
import com.meldelia.CallGuardApplication
import com.meldelia.data.auth.CallGuardAccountSnapshot
import com.meldelia.data.handoff.AiHandoffRequest
import com.meldelia.data.handoff.AiHandoffResponse
import com.meldelia.data.screening.CallEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the current call's state for the call screen and the dialer, fed by the app's
 * InCallService, and carries out what the call screen's buttons ask of telecom.
 *
 * Telecom calls the InCallService and every Call.Callback on the main thread, and the screen acts
 * from it too, so the call fields below are only touched there.
 */
object ActiveCallManager {
    private const val TAG = "ActiveCallManager"
    private const val HANDOFF_STATUS_COMPLETED = "completed"

    // Which call the screen shows when there are several: a ringing one first, so it can be answered.
    private val STATE_ORDER = listOf(
        Call.STATE_RINGING,
        Call.STATE_ACTIVE,
        Call.STATE_DIALING,
        Call.STATE_CONNECTING,
        Call.STATE_PULLING_CALL,
        Call.STATE_SELECT_PHONE_ACCOUNT,
        Call.STATE_NEW,
        Call.STATE_HOLDING,
        Call.STATE_DISCONNECTING,
    )

    // States in which the call is live for the user: it can be hung up, muted and dialed into.
    private val DISCONNECTABLE_STATES = setOf(
        Call.STATE_DIALING,
        Call.STATE_CONNECTING,
        Call.STATE_ACTIVE,
        Call.STATE_PULLING_CALL,
    )

    private val mutableUiState = MutableStateFlow(ActiveCallUiState())
    val uiState: StateFlow<ActiveCallUiState> = mutableUiState.asStateFlow()

    /**
     * The signed-in account as the dialer last read it; null when signed out. Its AI settings
     * decide the minimum credits for a handoff.
     */
    @Volatile
    var accountSnapshot: CallGuardAccountSnapshot? = null
        set(value) {
            field = value
            // The dialer may pass the balance before the snapshot: judge it again by the new minimum.
            refreshAiAvailability(showAiWarning, mutableUiState.value.aiRemainingCredits)
        }

    @Volatile
    private var showAiWarning = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var service: InCallService? = null
    private val calls = mutableListOf<Call>()
    private var audioState: CallAudioState? = null
    private var handoff: AiHandoffSession? = null

    // The lines dialed for the AI; they outlive the handoff when the caller hangs up first.
    private val aiLegs = mutableSetOf<Call>()

    /** The handoff made for [call]; [aiLegNumber] is the line the phone dialed for the AI. */
    private class AiHandoffSession(
        val call: Call,
        val handoffId: String,
        val container: AppContainer,
        val aiLegNumber: String?,
    ) {
        var isAiLegMerged = false
    }

    private val callCallback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            mergeAiLegOnceConnected()
            publish()
        }

        override fun onDetailsChanged(call: Call, details: Call.Details) = publish()

        override fun onConferenceableCallsChanged(call: Call, conferenceableCalls: List<Call>) = publish()

        override fun onParentChanged(call: Call, parent: Call?) = publish()

        override fun onChildrenChanged(call: Call, children: List<Call>) = publish()

        override fun onVideoCallChanged(call: Call, videoCall: InCallService.VideoCall?) = publish()
    }

    fun refreshAiAvailability(showWarning: Boolean, remainingCredits: Int) {
        showAiWarning = showWarning
        val minimum = accountSnapshot?.minimumCreditsToStart ?: 1
        mutableUiState.update {
            it.copy(
                aiRemainingCredits = remainingCredits,
                isAiAvailable = remainingCredits >= minimum,
                showLowCreditWarning = showWarning && remainingCredits < minimum,
            )
        }
    }

    // What the InCallService reports.

    internal fun attach(inCallService: InCallService) {
        service = inCallService
        publish()
    }

    /** Telecom unbinds the service once no call is left; anything still held is stale then. */
    internal fun detach(inCallService: InCallService) {
        if (service !== inCallService) return
        service = null
        calls.toList().forEach(::onCallRemoved)
        audioState = null
        publish()
    }

    internal fun onCallAdded(call: Call) {
        calls += call
        if (handoff?.aiLegNumber?.equals(call.details.phoneNumber()) == true) aiLegs += call
        call.registerCallback(callCallback)
        publish()
    }

    /** The AI's line is part of a handoff, not a call of the user's own. */
    internal fun isAiLeg(call: Call): Boolean = call in aiLegs

    internal fun onCallRemoved(call: Call) {
        calls -= call
        aiLegs -= call
        call.unregisterCallback(callCallback)
        handoff?.takeIf { it.call === call }?.let(::finishHandoff)
        publish()
    }

    internal fun onAudioStateChanged(state: CallAudioState?) {
        audioState = state
        publish()
    }

    internal fun onCanAddCallChanged() = publish()

    // What the call screen asks for.

    fun setMuted(muted: Boolean) {
        service?.setMuted(muted)
    }

    fun setSpeaker(on: Boolean) {
        service?.setAudioRoute(if (on) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_WIRED_OR_EARPIECE)
    }

    /** Moves the audio to Bluetooth, or back to the earpiece when it is there already. */
    fun toggleBluetooth() {
        val onBluetooth = audioState?.route == CallAudioState.ROUTE_BLUETOOTH
        service?.setAudioRoute(if (onBluetooth) CallAudioState.ROUTE_WIRED_OR_EARPIECE else CallAudioState.ROUTE_BLUETOOTH)
    }

    /** A key tap is one short tone: telecom sends the digit when the tone starts. */
    fun playDtmfTone(digit: Char) {
        val call = primaryCall() ?: return
        call.playDtmfTone(digit)
        call.stopDtmfTone()
    }

    fun mergeCalls() {
        val call = primaryCall() ?: return
        val other = call.conferenceableCalls.firstOrNull()
        if (other != null) call.conference(other) else call.mergeConference()
    }

    /** The dialer places the next call through telecom, which holds this one and adds the new one here. */
    fun addCall(context: Context) {
        context.startActivity(
            Intent(Intent.ACTION_DIAL).setPackage(context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    fun toggleVideo() {
        val call = primaryCall() ?: return
        val isVideo = VideoProfile.isVideo(call.details.videoState)
        val next = if (isVideo) VideoProfile.STATE_AUDIO_ONLY else VideoProfile.STATE_BIDIRECTIONAL
        call.videoCall?.sendSessionModifyRequest(VideoProfile(next))
    }

    fun toggleHold() {
        val call = primaryCall() ?: return
        if (call.state == Call.STATE_HOLDING) call.unhold() else call.hold()
    }

    fun endCall() {
        primaryCall()?.disconnect()
    }

    fun answer() {
        val call = ringingCall() ?: return
        call.answer(call.details.videoState)
    }

    fun reject() {
        ringingCall()?.reject(false, null)
    }

    /**
     * Asks the server to put the AI on the current call, off the main thread. On success the
     * balance left is stored, metering starts and the AI's line is dialed as an added call.
     */
    fun transferToAi(context: Context) {
        val call = primaryCall() ?: return
        if (handoff != null || mutableUiState.value.isAiHandoffPending) return
        val appContext = context.applicationContext
        val container = (appContext as CallGuardApplication).container
        val request = buildHandoffRequest(call.details, container)
        mutableUiState.update { it.copy(isAiHandoffPending = true, aiHandoffMessage = null) }
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { container.aiHandoffRepository.requestHandoff(request) }
            }
            mutableUiState.update { it.copy(isAiHandoffPending = false) }
            result
                .onSuccess { response -> onHandoffCreated(appContext, call, container, response) }
                .onFailure { error ->
                    Log.w(TAG, "AI handoff request failed", error)
                    if (call in calls) {
                        mutableUiState.update { it.copy(aiHandoffMessage = error.message ?: "AI handoff failed.") }
                    }
                }
        }
    }

    private fun buildHandoffRequest(details: Call.Details, container: AppContainer): AiHandoffRequest {
        val snapshot = accountSnapshot
        // Call screening recorded what the network said about this caller, if it saw the call.
        val spamLabel = container.callEventStore.events.value.firstOrNull { it.id == details.eventId() }?.spamLabel
        return AiHandoffRequest(
            userId = snapshot?.user?.userId ?: container.authRepository.currentUserId,
            phoneNumber = details.phoneNumber(),
            contactName = details.displayName(),
            spamLabel = spamLabel,
            // Nothing on the phone scores callers; only the server's label would carry one.
            spamScore = null,
            suggestedDecision = if (spamLabel != null) "screen" else "assist",
            aiCharacterId = container.appPreferences.selectedAiCharacterId,
            handoffMode = "live_call",
            billingMode = "per_minute",
            // The account's minimum is what starting costs at least; the server may ask more.
            aiStartCreditCost = snapshot?.minimumCreditsToStart ?: 1,
            aiCreditsPerMinute = snapshot?.creditsPerMinute ?: 1,
            chargeOnlyWhenAiModeEnabled = snapshot?.chargeOnlyWhenAiModeEnabled ?: true,
        )
    }

    private fun onHandoffCreated(context: Context, call: Call, container: AppContainer, response: AiHandoffResponse) {
        container.creditRepository.setCredits(response.remainingCredits)
        refreshAiAvailability(showWarning = true, remainingCredits = response.remainingCredits)
        val session = AiHandoffSession(call, response.handoffId, container, response.telephonyTargetNumber)
        if (call !in calls) {
            // The call ended while the request was out: the AI has nothing left to join.
            finishHandoff(session)
            return
        }
        handoff = session
        response.meteringSessionId?.let { container.aiUsageMeteringManager.start(response.handoffId, it) }
        mutableUiState.update { it.copy(aiHandoffStatus = response.status, aiHandoffMessage = response.message) }
        response.telephonyTargetNumber?.let { dialAiLeg(context, it) }
    }

    private fun dialAiLeg(context: Context, number: String) {
        try {
            (context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager)
                .placeCall(Uri.fromParts("tel", number, null), Bundle())
        } catch (error: SecurityException) {
            Log.w(TAG, "Unable to dial the AI line", error)
            mutableUiState.update { it.copy(aiHandoffMessage = "Allow phone calls so the AI can join.") }
        }
    }

    /** Telecom held the caller when the AI's line was dialed; a conference brings all three together. */
    private fun mergeAiLegOnceConnected() {
        val session = handoff?.takeIf { !it.isAiLegMerged && it.aiLegNumber != null } ?: return
        val aiLeg = calls.firstOrNull {
            it !== session.call && it.state == Call.STATE_ACTIVE && it.details.phoneNumber() == session.aiLegNumber
        } ?: return
        session.isAiLegMerged = true
        aiLeg.conference(session.call)
    }

    private fun finishHandoff(session: AiHandoffSession) {
        if (handoff === session) {
            handoff = null
            session.container.aiUsageMeteringManager.stop()
        }
        scope.launch(Dispatchers.IO) {
            try {
                session.container.aiHandoffRepository.updateHandoffStatus(session.handoffId, HANDOFF_STATUS_COMPLETED)
            } catch (error: Exception) {
                Log.w(TAG, "Unable to mark handoff ${session.handoffId} completed", error)
            }
        }
    }

    // The state the screen shows.

    /** Calls in a conference are shown through it. */
    private fun primaryCall(): Call? =
        calls.filter { it.parent == null }.minByOrNull { call ->
            STATE_ORDER.indexOf(call.state).takeIf { it >= 0 } ?: STATE_ORDER.size
        }

    private fun ringingCall(): Call? = calls.firstOrNull { it.state == Call.STATE_RINGING }

    private fun publish() {
        val call = primaryCall()
        mutableUiState.update { current ->
            // The AI's availability outlives calls; the handoff's status belongs to this call only.
            val base = ActiveCallUiState(
                aiRemainingCredits = current.aiRemainingCredits,
                isAiAvailable = current.isAiAvailable,
                showLowCreditWarning = current.showLowCreditWarning,
            )
            if (call == null) base else describe(call, base, current)
        }
    }

    private fun describe(call: Call, base: ActiveCallUiState, current: ActiveCallUiState): ActiveCallUiState {
        val details = call.details
        // A conference has no caller of its own: it is named after the call its calls came from,
        // for a handoff the one handed to the AI.
        val caller = if (details.hasProperty(Call.Details.PROPERTY_CONFERENCE)) {
            (handoff?.call?.takeIf { it in call.children } ?: call.children.firstOrNull())?.details ?: details
        } else {
            details
        }
        val state = call.state
        val audio = audioState
        val routes = audio?.supportedRouteMask ?: 0
        val isConnected = state == Call.STATE_ACTIVE || state == Call.STATE_HOLDING
        val canMerge = call.conferenceableCalls.isNotEmpty() ||
            details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE)
        return base.copy(
            isVisible = true,
            phoneNumber = caller.phoneNumber().ifEmpty { CallEvent.WITHHELD_NUMBER_LABEL },
            contactName = caller.displayName(),
            stateLabel = stateLabel(state),
            isRinging = state == Call.STATE_RINGING,
            currentAudioRoute = audio?.route ?: CallAudioState.ROUTE_EARPIECE,
            canUseBluetooth = routes and CallAudioState.ROUTE_BLUETOOTH != 0,
            canDisconnect = state in DISCONNECTABLE_STATES,
            isOnHold = state == Call.STATE_HOLDING,
            // A second call turns the Add slot into Merge.
            showMergeButton = calls.count { it.parent == null } > 1,
            canMergeCalls = canMerge,
            canAddCall = isConnected && service?.canAddCall() == true,
            isMuted = audio?.isMuted == true,
            canToggleMute = state in DISCONNECTABLE_STATES && details.can(Call.Details.CAPABILITY_MUTE),
            isSpeakerOn = audio?.route == CallAudioState.ROUTE_SPEAKER,
            canUseSpeaker = routes and CallAudioState.ROUTE_SPEAKER != 0,
            isVideoCall = VideoProfile.isVideo(details.videoState),
            canVideoCall = call.videoCall != null &&
                details.can(Call.Details.CAPABILITY_SUPPORTS_VT_LOCAL_BIDIRECTIONAL),
            canHold = state == Call.STATE_HOLDING || details.can(Call.Details.CAPABILITY_HOLD),
            isAiHandoffPending = current.isAiHandoffPending,
            aiHandoffStatus = current.aiHandoffStatus,
            aiHandoffMessage = current.aiHandoffMessage,
        )
    }

    private fun stateLabel(state: Int): String = when (state) {
        Call.STATE_RINGING, Call.STATE_SIMULATED_RINGING -> "Incoming call"
        Call.STATE_DIALING -> "Calling…"
        Call.STATE_ACTIVE -> "Connected"
        Call.STATE_HOLDING -> "On hold"
        Call.STATE_DISCONNECTING -> "Ending…"
        Call.STATE_DISCONNECTED -> "Call ended"
        else -> "Connecting…"
    }
}

/** The other party's number as telecom gives it; empty when it is withheld. */
internal fun Call.Details.phoneNumber(): String = handle?.schemeSpecificPart.orEmpty()

/** The contacts name telecom found, else the name the network sent. */
internal fun Call.Details.displayName(): String? {
    // contactDisplayName exists from Android 11; before, only the network's name is known.
    val contactName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) contactDisplayName else null
    return contactName?.takeIf { it.isNotBlank() } ?: callerDisplayName?.takeIf { it.isNotBlank() }
}

/** Both services build the same id, so the screening result and the outcome merge into one event. */
internal fun Call.Details.eventId(): String = CallEvent.idFor(phoneNumber(), creationTimeMillis)
