package com.meldelia

internal class DialerActivityOnCreate1_8_20_1(
    private val startAiVoicemailCarrierDetectionFlow: (Boolean) -> Unit,
  ) : () -> Unit {
  override fun invoke() {
    // Same detection flow as DialerActivityOnCreate1_8_23_1, but with the flag false.
    startAiVoicemailCarrierDetectionFlow(false)
  }
}
