/*
 * Carrier-and-number callback that passes the chosen carrier on to
 * completeAiVoicemailCarrierSetup.
 */
package com.meldelia

import com.meldelia.data.voicemail.AiVoicemailCarrier

internal class SelectVerifiedCarrierAction(
    private val completeAiVoicemailCarrierSetup: (AiVoicemailCarrier?) -> Unit,
  ) : (AiVoicemailCarrier, String) -> Unit {
  override fun invoke(carrier: AiVoicemailCarrier, targetNumber: String) {
    completeAiVoicemailCarrierSetup(carrier)
  }
}
