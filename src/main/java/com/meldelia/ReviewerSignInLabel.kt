/*
 * Shows the reviewer sign-in button text inside a row, switching to a connecting message while
 * account sync runs.
 */
package com.meldelia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ReviewerSignInLabel(
    isAccountSyncInProgress: Boolean
) {
    Text(text = if (isAccountSyncInProgress) "Connecting…" else "Reviewer sign-in")
}
