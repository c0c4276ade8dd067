/*
 * Records a carrier picked from the chooser as both selected and detected, keeps the setup flow
 * and the chooser open, and resets verification so the user must confirm again.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import com.meldelia.data.voicemail.AiVoicemailCarrier

internal class SelectAiVoicemailCarrierAction(
    private val app: CallGuardApplication,
    private val selectedAiVoicemailCarrierId: MutableState<String?>,
    private val aiVoicemailCarrierVerified: MutableState<Boolean>,
    private val isAiVoicemailSetupFlowOpen: MutableState<Boolean>,
    private val showAiVoicemailCarrierChooser: MutableState<Boolean>,
    private val detectedAiVoicemailCarrierId: MutableState<String?>,
    private val aiVoicemailSetupStatusMessage: MutableState<String?>,
  ) : (AiVoicemailCarrier) -> Unit {
  override fun invoke(carrier: AiVoicemailCarrier) {
    selectedAiVoicemailCarrierId.value = carrier.id
    // Any new pick, even the same carrier again, clears verification.
    aiVoicemailCarrierVerified.value = false
    isAiVoicemailSetupFlowOpen.value = true
    showAiVoicemailCarrierChooser.value = true
    detectedAiVoicemailCarrierId.value = carrier.id
    aiVoicemailSetupStatusMessage.value = "${carrier.displayName} selected. Tap confirm to continue."
    // The same id and the cleared flag are also saved to app preferences, matching the screen
    // state.
    app.container.appPreferences.aiVoicemailCarrierId = carrier.id
    app.container.appPreferences.aiVoicemailCarrierVerified = false
  }
}
