package com.meldelia

internal class DialerActivityOnCreate1_8_23_1(
    private val startAiVoicemailCarrierDetectionFlow: (Boolean) -> Unit,
  ) : () -> Unit {
  override fun invoke() {
    // Counterpart of DialerActivityOnCreate1_8_20_1, passing true instead of false.
    startAiVoicemailCarrierDetectionFlow(true)
  }
}
