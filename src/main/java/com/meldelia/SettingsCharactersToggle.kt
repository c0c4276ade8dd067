/*
 * Click handler that asks toggleSection to flip the shared expanded state for the characters
 * section.
 */
package com.meldelia

import androidx.compose.runtime.MutableState

internal class SettingsCharactersToggle(
    private val expandedSectionId: MutableState<String?>,
) : Function0<Unit> {
        override fun invoke() {
            toggleSection(expandedSectionId, SettingsAccordionSection.CHARACTERS)
        }
    }
