/*
 * Row label that reflects whether voicemail carrier detection is still in progress.
 */
package com.meldelia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DetectingCarrierLabel(
        isDetectingAiVoicemailCarrier: Boolean
) {
        // While detection runs, it shows progress; otherwise it invites setup.
        Text(if (isDetectingAiVoicemailCarrier) "Detecting carrier…" else "Set up carrier")
}
