/*
 * Shows a one-line text label inside a row, prefixing the detected voicemail carrier's display
 * name with Confirm.
 */
package com.meldelia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.meldelia.data.voicemail.AiVoicemailCarrier

@Composable
internal fun RowScope.ConfirmCarrierLabel(
        detectedCarrier: AiVoicemailCarrier
) {
        Text("Confirm ${detectedCarrier.displayName}")
}
