package com.meldelia

internal class DetectAiVoicemailCarrierAction(
    private val startAiVoicemailCarrierDetectionFlow: (Boolean) -> Unit,
  ) : () -> Unit {
  override fun invoke() {
    // Counterpart of DetectAiVoicemailCarrierKeepingChoiceAction, passing true instead of false.
    startAiVoicemailCarrierDetectionFlow(true)
  }
}
