/*
 * No-argument callback that passes the shared expanded-section state and the PERMISSIONS section
 * to toggleSection each time it is invoked.
 */
package com.meldelia

import androidx.compose.runtime.MutableState

internal class PermissionsSectionToggle(
    private val expandedSectionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke(): Unit {
        toggleSection(
            expandedSectionId = expandedSectionId,
            section = SettingsAccordionSection.PERMISSIONS,
        )
    }
}
