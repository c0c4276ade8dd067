package com.meldelia

import androidx.compose.runtime.MutableState

/**
 * The settings accordion keeps one open section: opening one closes the others, and tapping the open
 * one closes it.
 */
internal fun toggleSection(
    expandedSectionId: MutableState<String?>,
    section: SettingsAccordionSection,
) {
    expandedSectionId.value = if (expandedSectionId.value == section.id) null else section.id
}
