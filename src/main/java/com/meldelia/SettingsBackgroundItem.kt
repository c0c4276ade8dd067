/*
 * Draws the App Wallpaper header in a settings lazy list. It reads the shared expanded-section
 * state to decide whether the header shows as open. It gives the header a toggle that changes that
 * same state.
 */
package com.meldelia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class SettingsBackgroundItem(
    private val expandedSectionId: MutableState<String?>,
) {
        @Composable
        operator fun invoke(itemScope: LazyItemScope) {
            // Open only while the shared id equals the background section's id.
            val isBackgroundExpanded = expandedSectionId.value == SettingsAccordionSection.BACKGROUND.id
            // Keyed on the state object, so recompositions reuse one toggle until the state holder
            // changes.
            val toggleBackgroundSection = remember(expandedSectionId) { SettingsBackgroundToggle(expandedSectionId) }
            SettingsSectionHeader(
                "App Wallpaper",
                "Describe a vertical background image for the app and incoming call screens. Each generated wallpaper costs 1 credit.",
                isBackgroundExpanded,
                toggleBackgroundSection,
                topPadding = 18.dp
            )
        }
    }
