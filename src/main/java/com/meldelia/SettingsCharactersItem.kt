/*
 * Draws the Characters header in a settings lazy list. It reads the shared expanded-section state
 * to decide whether the header shows as open. It gives the header a toggle that changes that same
 * state.
 */
package com.meldelia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class SettingsCharactersItem(
    private val expandedSectionId: MutableState<String?>,
) {
        @Composable
        operator fun invoke(itemScope: LazyItemScope) {
            // Open only while the shared id equals the characters section's id.
            val isCharactersExpanded = expandedSectionId.value == SettingsAccordionSection.CHARACTERS.id
            // Keyed on the state object, so recompositions reuse one toggle until the state holder
            // changes.
            val toggleCharactersSection = remember(expandedSectionId) { SettingsCharactersToggle(expandedSectionId) }
            SettingsSectionHeader(
                "Characters",
                "Choose which AI character CallGuard should use for AI handoffs and AI callbacks. Unconfigured slots fall back to Farmer Joe for now.",
                isCharactersExpanded,
                toggleCharactersSection,
                topPadding = 18.dp
            )
        }
    }
