/*
 * Adds a single lazy-list item holding the settings header for the carrier forwarding section.
 * Tapping the header passes the carrier section to the caller's toggle callback.
 */
package com.meldelia

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.unit.dp

internal fun LazyListScope.SettingsCarrierItem(
        expandedSectionId: String?,
        hasVerifiedAiVoicemailSetup: Boolean,
        toggleSection: (SettingsAccordionSection) -> Unit
) {
        item {
                SettingsSectionHeader(
                        kicker = "Set up carrier",
                        title =
                                "Set up carrier busy forwarding so Ignore with AI sends declined calls to the CallGuard AI line while normal missed calls keep using carrier voicemail.",
                        expanded = expandedSectionId == SettingsAccordionSection.CARRIER.id,
                        onToggle = { ToggleCarrierSection(toggleSection) },
                        attentionColor = if (hasVerifiedAiVoicemailSetup) null else MaterialTheme.colorScheme.error,
                        topPadding = 18.dp
                )
        }
}
