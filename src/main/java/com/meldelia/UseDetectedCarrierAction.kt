/*
 * Forwards the detected voicemail carrier to the supplied callback, which alone decides what
 * happens next.
 */
package com.meldelia

import com.meldelia.data.voicemail.AiVoicemailCarrier

internal fun useDetectedCarrierAction(
    onUseDetectedAiVoicemailCarrier: (AiVoicemailCarrier) -> Unit,
    detectedCarrier: AiVoicemailCarrier
) {
    onUseDetectedAiVoicemailCarrier(detectedCarrier)
}
