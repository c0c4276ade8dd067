/*
 * Adds one lazy-list row for the notifications permission, showing whether it is granted and
 * offering an Allow action.
 */
package com.meldelia

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications

internal fun LazyListScope.NotificationsItem(
    notificationsPermissionGranted: Boolean,
    onRequestNotificationsPermission: () -> Unit
) {
    item {
        // The grant state comes only from notificationsPermissionGranted, so the row changes after
        // a grant only when the caller recomposes it with the new value.
        SettingRow(
            icon = Icons.Rounded.Notifications,
            title = "Notifications",
            description = "Used for call-related notices and the return-to-call shortcut while a call is active.",
            granted = notificationsPermissionGranted,
            actionLabel = "Allow",
            onAction = onRequestNotificationsPermission
        )
    }
}
