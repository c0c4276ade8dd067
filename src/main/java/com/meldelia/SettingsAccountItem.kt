package com.meldelia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsAccountItem(
    private val expandedSectionId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope): Unit {
        // The section is expanded only when the shared id equals ACCOUNT's id; null or another
        // section's id collapses it.
        val isAccountExpanded: Boolean =
            expandedSectionIdValue(expandedSectionId) == SettingsAccordionSection.ACCOUNT.id
        // Remembered per state object, so the header keeps the same handler across recompositions.
        val toggleAccountSection = remember(expandedSectionId) {
            AccountSectionToggle(expandedSectionId)
        }

        SettingsSectionHeader(
            kicker = "Account & credits",
            title = "Google sign-in or the temporary reviewer login connects this phone to live CallGuard sessions and website-managed credits.",
            expanded = isAccountExpanded,
            onToggle = toggleAccountSection,
        )
    }
}
