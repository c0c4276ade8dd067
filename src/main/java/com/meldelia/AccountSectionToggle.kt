/*
 * Wraps the shared expanded-section state in a no-argument callback that passes it with the
 * ACCOUNT section to toggleSection.
 */
package com.meldelia

import androidx.compose.runtime.MutableState

internal class AccountSectionToggle(
    private val expandedSectionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke(): Unit {
        toggleSection(
            expandedSectionId = expandedSectionId,
            section = SettingsAccordionSection.ACCOUNT,
        )
    }
}
