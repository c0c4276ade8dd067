/*
 * Adds the collapsible "Call Behavior" section header to a lazy list, using a shared state that
 * holds the id of the currently expanded section.
 */
package com.meldelia

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal fun LazyListScope.CallBehaviorItem(expandedSectionId: MutableState<String?>) {
    item {
        // The header is shown expanded only when the shared id equals BEHAVIOR's id, and tapping
        // it hands the same shared state to toggleSection.
        SettingsSectionHeader(
            kicker = "Call Behavior",
            title = "Choose how the beta build behaves during suspicious and AI-assisted calls.",
            expanded = expandedSectionId.value == SettingsAccordionSection.BEHAVIOR.id,
            onToggle = {
                toggleSection(expandedSectionId, SettingsAccordionSection.BEHAVIOR)
            },
            topPadding = 18.dp
        )
    }
}
