/*
 * Adds one lazy-list row for the call screening role, showing whether it is granted and offering
 * an Enable action.
 */
package com.meldelia

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search

internal fun LazyListScope.CallScreeningItem(
    callScreeningRoleGranted: Boolean,
    onRequestCallScreening: () -> Unit
) {
    item {
        // The grant flag is only displayed here, so requesting the role and later updating
        // callScreeningRoleGranted both fall to the caller's code.
        SettingRow(
            icon = Icons.Rounded.Search,
            title = "Call screening",
            description = "Allows suspicious and incoming calls to be screened by CallGuard.",
            granted = callScreeningRoleGranted,
            actionLabel = "Enable",
            onAction = onRequestCallScreening
        )
    }
}
