/*
 * Builds the account section of the settings list in two pieces: a header class whose expanded
 * flag comes from shared accordion state, and a composable for the section body. The header
 * compares the shared expanded-section id with ACCOUNT's id and hands a remembered toggle to
 * SettingsSectionHeader. The body takes every value and callback as a parameter. It shows either a
 * signed-in panel with account actions and sign-out, or a signed-out panel with reviewer
 * credentials and Google sign-in. While isAccountSyncInProgress is true, it disables the sign-in
 * and sign-out buttons.
 */
package com.meldelia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Draws only the header of the account section; the body is the SettingsAccountItem function
 * below, which shares the name but takes the full set of account values.
 */
internal class SettingsAccountItem(
    private val expandedSectionId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope): Unit {
        // True only while the shared id equals ACCOUNT's id; any other value, null included,
        // renders the header collapsed.
        val isAccountExpanded: Boolean =
            expandedSectionId.value == SettingsAccordionSection.ACCOUNT.id
        // Remembered per state object, so recomposition keeps the same toggle instance instead of
        // building a new callback each time.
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

/**
 * The body holds no state of its own, so every user change goes back through the callbacks and
 * shows up only once the caller passes in new values.
 */
@Composable
internal fun SettingsAccountItem(
        isSignedIn: Boolean,
        signedInEmail: String?,
        accountStatusMessage: String?,
        liveCredits: Int,
        canOpenAccountPage: Boolean,
        onOpenAccountPage: () -> Unit,
        canOpenTopUpPage: Boolean,
        onOpenTopUpPage: () -> Unit,
        hasAdminAccess: Boolean,
        onOpenAdminPage: () -> Unit,
        isAccountSyncInProgress: Boolean,
        onSignOut: () -> Unit,
        reviewerUsername: String,
        onReviewerUsernameChange: (String) -> Unit,
        reviewerPassword: String,
        onReviewerPasswordChange: (String) -> Unit,
        onSignInAsReviewer: () -> Unit,
        onSignInWithGoogle: () -> Unit
) {
        Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
                // When signed in, a null signedInEmail gives an empty title rather than the
                // sign-in prompt.
                Text(
                        text = if (isSignedIn) signedInEmail.orEmpty() else "Sign in before live testing",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                )
                // A non-null accountStatusMessage replaces both default texts, so a status from
                // the caller always wins over the signed-in or signed-out hint.
                Text(
                        text = accountStatusMessage
                                ?: if (isSignedIn) {
                                "Credits are managed on the website and cached on this phone for AI mode and App Wallpaper."
                        } else {
                                "Use Google sign-in for normal access, or use the temporary reviewer login for Play review."
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Shown in both states; with liveCredits = 0 it reads "0 live credits".
                Text(
                        text = "$liveCredits live credits",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold
                )
                if (isSignedIn) {
                        // The account, top-up and admin buttons each appear only when their own
                        // flag is true, independent of one another.
                        if (canOpenAccountPage) {
                                FilledTonalButton(
                                        onClick = onOpenAccountPage,
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = CircleShape
                                ) {
                                        Text("Account")
                                }
                        }
                        if (canOpenTopUpPage) {
                                FilledTonalButton(
                                        onClick = onOpenTopUpPage,
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = CircleShape
                                ) {
                                        Text("Top up credits")
                                }
                        }
                        if (hasAdminAccess) {
                                FilledTonalButton(
                                        onClick = onOpenAdminPage,
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = CircleShape
                                ) {
                                        Text("Admin")
                                }
                        }
                        // Sign out is always shown when signed in, but it is disabled while an
                        // account sync runs.
                        Button(
                                onClick = onSignOut,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !isAccountSyncInProgress,
                                shape = CircleShape
                        ) {
                                Text("Sign out")
                        }
                } else {
                        // Both fields show text held by the caller; typing only calls the change
                        // callbacks, so a field updates once the caller passes the new value back.
                        TextField(
                                value = reviewerUsername,
                                onValueChange = onReviewerUsernameChange,
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                label = { Text("Reviewer username") }
                        )
                        TextField(
                                value = reviewerPassword,
                                onValueChange = onReviewerPasswordChange,
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                label = { Text("Reviewer password") }
                        )
                        // Reviewer sign-in needs no sync running and both fields non-blank; e.g.
                        // username "a" with password "   " stays disabled because the password is
                        // whitespace only.
                        val canUseReviewerSignIn =
                                !isAccountSyncInProgress &&
                                        reviewerUsername.isNotBlank() &&
                                        reviewerPassword.isNotBlank()
                        FilledTonalButton(
                                onClick = onSignInAsReviewer,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = canUseReviewerSignIn,
                                shape = CircleShape
                        ) {
                                // The label switches to "Signing in" during a sync, even though
                                // the same flag disables the button at that time.
                                Text(
                                        if (isAccountSyncInProgress) {
                                                "Signing in"
                                        } else {
                                                "Sign in with test account"
                                        }
                                )
                        }
                        // Google sign-in ignores the reviewer fields and is blocked only by a
                        // running sync.
                        Button(
                                onClick = onSignInWithGoogle,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !isAccountSyncInProgress,
                                shape = CircleShape
                        ) {
                                Text(
                                        if (isAccountSyncInProgress) {
                                                "Signing in"
                                        } else {
                                                "Sign in with Google"
                                        }
                                )
                        }
                }
        }
}
