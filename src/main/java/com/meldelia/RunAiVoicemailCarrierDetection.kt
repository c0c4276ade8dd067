package com.meldelia

import android.content.Context
import android.telephony.TelephonyManager
import androidx.compose.runtime.MutableState
import com.meldelia.data.voicemail.AiVoicemailCarrier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the SIM operator (then the network operator) and matches it to a carrier the app knows.
 * A match is offered for confirmation; otherwise the chooser opens. Names need no phone permission.
 */
internal suspend fun runAiVoicemailCarrierDetection(
    activity: DialerActivity,
    detectedAiVoicemailCarrierId: MutableState<String?>,
    showAiVoicemailCarrierChooser: MutableState<Boolean>,
    aiVoicemailSetupStatusMessage: MutableState<String?>,
    isDetectingAiVoicemailCarrier: MutableState<Boolean>,
) {
    try {
        val carrier = withContext(Dispatchers.IO) {
            val telephony = activity.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            AiVoicemailCarrier.fromOperatorName(telephony?.simOperatorName)
                ?: AiVoicemailCarrier.fromOperatorName(telephony?.networkOperatorName)
        }
        if (carrier != null) {
            detectedAiVoicemailCarrierId.value = carrier.id
            aiVoicemailSetupStatusMessage.value = "Detected ${carrier.displayName}. Confirm it to turn on busy forwarding."
        } else {
            showAiVoicemailCarrierChooser.value = true
            aiVoicemailSetupStatusMessage.value = "CallGuard couldn't recognize your carrier. Choose it below."
        }
    } finally {
        isDetectingAiVoicemailCarrier.value = false
    }
}
