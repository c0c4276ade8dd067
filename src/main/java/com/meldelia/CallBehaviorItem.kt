package com.meldelia

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal fun LazyListScope.CallBehaviorItem(expandedSectionId: MutableState<String>) {
    item {
        SettingsSectionHeader(
            title = "Call Behavior",
            subtitle = "Choose how the beta build behaves during suspicious and AI-assisted calls.",
            expanded = expandedSectionId.value == SettingsAccordionSection.BEHAVIOR.id,
            onClick = {
                expandedSectionId.toggleSection(SettingsAccordionSection.BEHAVIOR)
            },
            topPadding = 18.dp
        )
    }
}
