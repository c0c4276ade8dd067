package com.meldelia

internal class DetectAiVoicemailCarrierKeepingChoiceAction(
    private val startAiVoicemailCarrierDetectionFlow: (Boolean) -> Unit,
  ) : () -> Unit {
  override fun invoke() {
    // Same detection flow as DetectAiVoicemailCarrierAction, but with the flag false.
    startAiVoicemailCarrierDetectionFlow(false)
  }
}
