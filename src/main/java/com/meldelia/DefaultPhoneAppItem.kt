/*
 * Renders the lazy-list row for the default dialer role by passing the grant flag and the request
 * callback straight to SettingRow.
 */
package com.meldelia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.runtime.Composable

internal class DefaultPhoneAppItem(
    private val defaultDialerRoleGranted: Boolean,
    private val onRequestDefaultDialer: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope): Unit {
        // granted is the caller's role flag as given, and onAction is the caller's callback
        // unchanged, so SettingRow alone decides how the Enable action looks in each state.
        SettingRow(
            icon = Icons.Rounded.Call,
            title = "Default phone app",
            description = "Lets CallGuard act like your phone app and show the custom call UI.",
            granted = defaultDialerRoleGranted,
            actionLabel = "Enable",
            onAction = onRequestDefaultDialer,
        )
    }
}
