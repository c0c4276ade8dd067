/*
 * Adapts a setup callback that accepts a nullable carrier so that the screen can call it with a
 * definite carrier.
 */
package com.meldelia

import com.meldelia.data.voicemail.AiVoicemailCarrier

internal class CompleteCarrierSetupAction(
    private val completeAiVoicemailCarrierSetup: (AiVoicemailCarrier?) -> Unit,
  ) : (AiVoicemailCarrier) -> Unit {
  override fun invoke(carrier: AiVoicemailCarrier) {
    completeAiVoicemailCarrierSetup(carrier)
  }
}
