/*
 * Opens the voicemail setup flow straight at the carrier chooser and shows a prompt to pick a
 * carrier and confirm. It leaves the currently selected carrier id untouched.
 */
package com.meldelia

import androidx.compose.runtime.MutableState

internal class CheckCarrierManuallyAction(
    private val isAiVoicemailSetupFlowOpen: MutableState<Boolean>,
    private val showAiVoicemailCarrierChooser: MutableState<Boolean>,
    private val aiVoicemailSetupStatusMessage: MutableState<String?>,
  ) : () -> Unit {
  override fun invoke() {
    isAiVoicemailSetupFlowOpen.value = true
    showAiVoicemailCarrierChooser.value = true
    aiVoicemailSetupStatusMessage.value = "Choose your carrier, then tap confirm."
  }
}
