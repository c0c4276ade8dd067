/*
 * Starts AI voicemail carrier detection as a callable that takes a reset flag. It opens the setup
 * flow, clears the transient detection and result state, and can also erase the saved carrier
 * choice before it launches detection in authScope. Every piece of state is a Compose MutableState
 * supplied by the caller, so the UI that observes it follows each change.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AiVoicemailCarrierDetectionFlow(
    private val app: CallGuardApplication,
    private val authScope: CoroutineScope,
    private val isAiVoicemailSetupFlowOpen: MutableState<Boolean>,
    private val isDetectingAiVoicemailCarrier: MutableState<Boolean>,
    private val showAiVoicemailCarrierChooser: MutableState<Boolean>,
    private val detectedAiVoicemailCarrierId: MutableState<String?>,
    private val aiVoicemailSetupStatusMessage: MutableState<String?>,
    private val showAiVoicemailSetupResultDialog: MutableState<Boolean>,
    private val awaitingAiVoicemailSetupResult: MutableState<Boolean>,
    private val selectedAiVoicemailCarrierId: MutableState<String?>,
    private val aiVoicemailCarrierVerified: MutableState<Boolean>,
    private val activity: DialerActivity,
) : (Boolean) -> Unit {
    override fun invoke(
        resetCarrierSelection: Boolean,
    ) {
        // These resets run synchronously before the launch, so the UI shows the detecting state at
        // once instead of a previous run's result or dialog.
        isAiVoicemailSetupFlowOpen.value = true
        isDetectingAiVoicemailCarrier.value = true
        showAiVoicemailCarrierChooser.value = false
        detectedAiVoicemailCarrierId.value = null
        aiVoicemailSetupStatusMessage.value = null
        showAiVoicemailSetupResultDialog.value = false
        awaitingAiVoicemailSetupResult.value = false
        // A reset clears the in-memory selection and the saved preferences, so the cleared carrier
        // is not read back later.
        if (resetCarrierSelection) {
            selectedAiVoicemailCarrierId.value = ""
            aiVoicemailCarrierVerified.value = false
            app.container.appPreferences.aiVoicemailCarrierId = ""
            app.container.appPreferences.aiVoicemailCarrierVerified = false
        }
        // invoke returns at once, and detection runs in authScope with only the detection, chooser
        // and status states passed to it.
        authScope.launch {
            runAiVoicemailCarrierDetection(
                activity = activity,
                detectedAiVoicemailCarrierId = detectedAiVoicemailCarrierId,
                showAiVoicemailCarrierChooser = showAiVoicemailCarrierChooser,
                aiVoicemailSetupStatusMessage = aiVoicemailSetupStatusMessage,
                isDetectingAiVoicemailCarrier = isDetectingAiVoicemailCarrier,
            )
        }
    }
}
