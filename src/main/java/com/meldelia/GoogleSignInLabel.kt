/*
 * Shows the Google sign-in button text inside a row, switching to a connecting message while
 * account sync runs.
 */
package com.meldelia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.GoogleSignInLabel(
    isAccountSyncInProgress: Boolean
) {
    Text(text = if (isAccountSyncInProgress) "Connecting…" else "Sign in with Google")
}
