/*
 * Header item for the permissions accordion section. It shows as expanded when the shared id
 * equals PERMISSIONS' id, and it hands a toggle, remembered per state object, to
 * SettingsSectionHeader.
 */
package com.meldelia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class SetupPermissionsItem(
    private val expandedSectionId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope): Unit {
        val isPermissionsExpanded: Boolean =
            expandedSectionId.value == SettingsAccordionSection.PERMISSIONS.id
        val togglePermissionsSection = remember(expandedSectionId) {
            PermissionsSectionToggle(expandedSectionId)
        }

        // Unlike the account header, this one passes an 18.dp topPadding.
        SettingsSectionHeader(
            kicker = "Setup & permissions",
            title = "These rows help you turn on the Android roles and permissions that CallGuard needs.",
            expanded = isPermissionsExpanded,
            onToggle = togglePermissionsSection,
            topPadding = 18.dp,
        )
    }
}
