package com.meldelia

import com.meldelia.data.voicemail.AiVoicemailCarrier

internal class DialerActivityOnCreate1_8_21_1(
    private val completeAiVoicemailCarrierSetup: (AiVoicemailCarrier?) -> Unit,
  ) : (AiVoicemailCarrier) -> Unit {
  override fun invoke(carrier: AiVoicemailCarrier) {
    // Always passes a non-null carrier, though the setup also accepts null.
    completeAiVoicemailCarrierSetup(carrier)
  }
}
