/*
 * Holds every input of the AI voicemail carrier card as constructor fields, and draws the card
 * when the instance is invoked. The card holds no state. Each tap goes to a callback, so a change
 * shows only after the caller builds the card again with new values. Three flags decide which
 * blocks show: `showCarrierSetupPrimaryButton` for detection, `isAiVoicemailSetupFlowOpen` for
 * confirming or choosing a carrier, and `selectedAiVoicemailCarrier` for turning forwarding off or
 * resetting.
 */
package com.meldelia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.meldelia.data.voicemail.AiVoicemailCarrier

/**
 * The "Set up carrier" card: what is configured, the detection button, the detected carrier to
 * confirm, the manual chooser, and turning busy forwarding on, off or resetting it.
 */
internal class SettingsAiVoicemailCardContent(
    private val showDetectedCarrierConfirmation: Boolean,
    private val hasVerifiedAiVoicemailSetup: Boolean,
    private val configuredAiVoicemailCarrierName: String,
    private val voicemailTargetNumber: String,
    private val selectedAiVoicemailCarrier: AiVoicemailCarrier?,
    private val aiVoicemailSetupStatusMessage: String?,
    private val showCarrierSetupPrimaryButton: Boolean,
    private val isDetectingAiVoicemailCarrier: Boolean,
    private val onStartAiVoicemailCarrierDetection: () -> Unit,
    private val onResetAiVoicemailCarrierSetup: () -> Unit,
    private val isAiVoicemailSetupFlowOpen: Boolean,
    private val detectedAiVoicemailCarrier: AiVoicemailCarrier?,
    private val onUseDetectedAiVoicemailCarrier: (AiVoicemailCarrier) -> Unit,
    private val onChooseAiVoicemailCarrierManually: () -> Unit,
    private val showAiVoicemailCarrierChooser: Boolean,
    private val supportedVoicemailCarriers: List<AiVoicemailCarrier>,
    private val onEnableAiVoicemailCarrierRouting: (AiVoicemailCarrier, String) -> Unit,
    private val onDisableAiVoicemailCarrierRouting: (AiVoicemailCarrier?) -> Unit,
    private val onSelectAiVoicemailCarrier: (AiVoicemailCarrier) -> Unit,
) {
    /**
     * As an `operator fun invoke`, the card is called like a composable function on the instance.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The headline depends only on `hasVerifiedAiVoicemailSetup`, not on whether a carrier
            // is selected.
            Text(
                text = if (hasVerifiedAiVoicemailSetup) "AI voicemail is set up" else "AI voicemail isn't set up yet",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // `isNotBlank` hides the line for an empty name and for one made only of spaces.
            if (configuredAiVoicemailCarrierName.isNotBlank()) {
                Text("Carrier: $configuredAiVoicemailCarrierName", style = MaterialTheme.typography.bodySmall)
            }
            Text(
                text = if (voicemailTargetNumber.isNotBlank()) {
                    "CallGuard AI voicemail number: $voicemailTargetNumber"
                } else {
                    "CallGuard AI voicemail number is not configured yet."
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A null or blank status message draws nothing.
            aiVoicemailSetupStatusMessage?.takeIf { it.isNotBlank() }?.let { message ->
                Text(text = message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            }
            if (showCarrierSetupPrimaryButton) {
                // While detection runs the button is disabled, which stops a second detection from
                // starting. `DetectingCarrierLabel` is given the same flag.
                Button(
                    onClick = onStartAiVoicemailCarrierDetection,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isDetectingAiVoicemailCarrier,
                    shape = CircleShape,
                ) {
                    DetectingCarrierLabel(isDetectingAiVoicemailCarrier)
                }
            }
            if (isAiVoicemailSetupFlowOpen) {
                // Both conditions must hold. With the flag set but no detected carrier, neither
                // the confirm button nor "Choose another carrier" appears.
                if (showDetectedCarrierConfirmation && detectedAiVoicemailCarrier != null) {
                    // The tap passes the callback and the detected carrier to
                    // `useDetectedCarrierAction`, rather than calling the callback directly here.
                    Button(
                        onClick = { useDetectedCarrierAction(onUseDetectedAiVoicemailCarrier, detectedAiVoicemailCarrier) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = CircleShape,
                    ) {
                        ConfirmCarrierLabel(detectedAiVoicemailCarrier)
                    }
                    TextButton(onClick = onChooseAiVoicemailCarrierManually) {
                        Text("Choose another carrier")
                    }
                }
                // The chooser is nested inside the setup-flow check.
                // `showAiVoicemailCarrierChooser` alone is not enough to show it.
                if (showAiVoicemailCarrierChooser) {
                    supportedVoicemailCarriers.forEach { carrier ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = carrier == selectedAiVoicemailCarrier,
                                    onClick = { onSelectAiVoicemailCarrier(carrier) },
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The radio button has a null `onClick`, so taps are handled by the
                            // row's `selectable`. Selection is decided by equality with
                            // `selectedAiVoicemailCarrier`.
                            RadioButton(selected = carrier == selectedAiVoicemailCarrier, onClick = null)
                            Text(carrier.displayName)
                        }
                    }
                    // The turn-on button appears only once a carrier is selected. It passes
                    // `voicemailTargetNumber` as it stands, even when that number is blank.
                    selectedAiVoicemailCarrier?.let { carrier ->
                        Button(
                            onClick = { onEnableAiVoicemailCarrierRouting(carrier, voicemailTargetNumber) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = CircleShape,
                        ) {
                            Text("Turn on busy forwarding for ${carrier.displayName}")
                        }
                    }
                }
            }
            // These controls sit outside the setup-flow check, so they show whenever a carrier is
            // selected, even with the flow closed.
            if (selectedAiVoicemailCarrier != null) {
                // The carrier to turn off is the selected one, even when a different carrier was
                // detected.
                FilledTonalButton(
                    onClick = { onDisableAiVoicemailCarrierRouting(selectedAiVoicemailCarrier) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = CircleShape,
                ) {
                    Text("Turn off busy forwarding")
                }
                TextButton(onClick = onResetAiVoicemailCarrierSetup) {
                    Text("Reset carrier setup")
                }
            }
        }
    }
}
