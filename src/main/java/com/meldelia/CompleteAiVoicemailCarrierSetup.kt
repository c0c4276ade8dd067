/*
 * Completes AI voicemail setup for a chosen carrier. It first needs a non-blank voicemail routing
 * target number in the current account snapshot. With that number it updates the shared Compose
 * setup states, saves the carrier id and verified flag to app preferences, and asks the activity
 * to open the carrier's busy-forwarding code built from that number.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import com.meldelia.data.auth.CallGuardAccountSnapshot
import com.meldelia.data.voicemail.AiVoicemailCarrier

internal class CompleteAiVoicemailCarrierSetup(
    private val app: CallGuardApplication,
    private val activity: DialerActivity,
    private val accountSnapshot: MutableState<CallGuardAccountSnapshot?>,
    private val aiVoicemailSetupStatusMessage: MutableState<String?>,
    private val selectedAiVoicemailCarrierId: MutableState<String?>,
    private val aiVoicemailCarrierVerified: MutableState<Boolean>,
    private val isAiVoicemailSetupFlowOpen: MutableState<Boolean>,
    private val showAiVoicemailCarrierChooser: MutableState<Boolean>,
    private val detectedAiVoicemailCarrierId: MutableState<String?>,
    private val awaitingAiVoicemailSetupResult: MutableState<Boolean>,
    private val showAiVoicemailSetupResultDialog: MutableState<Boolean>,
    private val defaultDialerRoleGranted: MutableState<Boolean>,
    private val callPhonePermissionGranted: MutableState<Boolean>,
) : Function1<AiVoicemailCarrier, Unit> {

    override fun invoke(carrier: AiVoicemailCarrier) {
        val snapshot = accountSnapshot.value
        val targetNumber = snapshot?.voicemailRouting?.targetNumber?.takeIf { it.isNotBlank() }
        // A null snapshot also yields a null target, so either case lands here. It returns before
        // any state or preference is written, which leaves the earlier carrier selection
        // untouched.
        if (snapshot == null || targetNumber.isNullOrBlank()) {
            aiVoicemailSetupStatusMessage.value = "CallGuard AI voicemail number is not configured yet."
            return
        }

        // The chooser and the setup flow close together, and any detected carrier id is dropped in
        // favour of the explicit choice.
        selectedAiVoicemailCarrierId.value = carrier.id
        aiVoicemailCarrierVerified.value = true
        isAiVoicemailSetupFlowOpen.value = false
        showAiVoicemailCarrierChooser.value = false
        detectedAiVoicemailCarrierId.value = null
        // Set, not cleared: DialerActivity.onResume opens the result dialog once the dialer returns.
        awaitingAiVoicemailSetupResult.value = true
        showAiVoicemailSetupResultDialog.value = false
        aiVoicemailSetupStatusMessage.value = null
        // These mirror the in-memory selection and verified flag just set, so both hold the same
        // carrier after a restart.
        app.container.appPreferences.aiVoicemailCarrierId = carrier.id
        app.container.appPreferences.aiVoicemailCarrierVerified = true

        // Dial directly only when holding the dialer role and the call permission
        activity.openDialCode(
            carrier.buildEnableBusyForwardingCode(targetNumber),
            defaultDialerRoleGranted.value && callPhonePermissionGranted.value,
        )
    }
}
