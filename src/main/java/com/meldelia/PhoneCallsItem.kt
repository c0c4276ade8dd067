/*
 * Adds one lazy-list row for the phone call permission, showing its grant state and offering an
 * Allow action.
 */
package com.meldelia

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call

internal fun LazyListScope.PhoneCallsItem(
    callPhonePermissionGranted: Boolean,
    onRequestCallPhonePermission: () -> Unit
) {
    item {
        // Tapping Allow only runs onRequestCallPhonePermission, so starting the permission request
        // and passing back the updated flag fall to the caller.
        SettingRow(
            icon = Icons.Rounded.Call,
            title = "Phone calls",
            description = "Needed to place direct calls and dial the Twilio AI conference leg.",
            granted = callPhonePermissionGranted,
            actionLabel = "Allow",
            onAction = onRequestCallPhonePermission
        )
    }
}
