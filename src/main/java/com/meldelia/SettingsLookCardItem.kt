/*
 * Renders the AI voicemail settings card as a lazy list item. The card is wrapped in a Surface
 * whose transparency, elevation and outline come from the current look. Every carrier-setup flag,
 * text value and callback is handed, in constructor order, to SettingsAiVoicemailCardContent,
 * which builds the card body. The item keeps no state of its own. All values are fixed when it is
 * built, so showing a change means building a new instance.
 */
package com.meldelia

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.meldelia.data.voicemail.AiVoicemailCarrier
import com.meldelia.ui.looks.CallGuardLook

/**
 * The look is the only value this class reads itself; the other nineteen values are only forwarded
 * to the card content.
 */
internal class SettingsLookCardItem(
    private val look: CallGuardLook,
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
        @Composable
        operator fun invoke(itemScope: LazyItemScope) {
            // The color is the theme's surface color with its alpha replaced by the look's value,
            // so 0.8 lets some of the background show through. Shape comes from the theme's large
            // shapes.
            Surface(
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surface.copy(alpha = look.cardSurfaceAlpha),
                tonalElevation = look.cardTonalElevation,
                shadowElevation = look.cardShadowElevation,
                // The card only gets an outline when the look asks for a visible border.
                border = if (look.cardBorderAlpha > 0f) {
                    // The outline is one dp wide, in the theme's outline color, faded to the same
                    // alpha that turned it on.
                    BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = look.cardBorderAlpha))
                } else {
                    null
                },
            ) {
                // Arguments are positional, so their order must match the content class's
                // constructor. Swapping two values of the same type, such as the Boolean flags or
                // the two nullable carriers, would still compile but show the wrong state or call
                // the wrong handler.
                SettingsAiVoicemailCardContent(
                    showDetectedCarrierConfirmation,
                    hasVerifiedAiVoicemailSetup,
                    configuredAiVoicemailCarrierName,
                    voicemailTargetNumber,
                    selectedAiVoicemailCarrier,
                    aiVoicemailSetupStatusMessage,
                    showCarrierSetupPrimaryButton,
                    isDetectingAiVoicemailCarrier,
                    onStartAiVoicemailCarrierDetection,
                    onResetAiVoicemailCarrierSetup,
                    isAiVoicemailSetupFlowOpen,
                    detectedAiVoicemailCarrier,
                    onUseDetectedAiVoicemailCarrier,
                    onChooseAiVoicemailCarrierManually,
                    showAiVoicemailCarrierChooser,
                    supportedVoicemailCarriers,
                    onEnableAiVoicemailCarrierRouting,
                    onDisableAiVoicemailCarrierRouting,
                    onSelectAiVoicemailCarrier
                ).invoke()
            }
        }
    }
