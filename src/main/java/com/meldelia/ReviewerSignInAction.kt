/*
 * Signs in with the reviewer credentials held in Compose state and applies the resulting account
 * to the app. Invoking it launches a coroutine in authScope that shows a busy flag and status
 * text, then trades the credentials for a session on Dispatchers.IO. It stores the session and
 * credits, then fetches the account status again with the new token.
 */
package com.meldelia

import androidx.compose.runtime.MutableState

import com.meldelia.data.auth.CallGuardAccountSnapshot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ReviewerSignInAction(
    private val authScope: CoroutineScope,
    private val app: CallGuardApplication,
    private val applyAccountSnapshot: (CallGuardAccountSnapshot, String) -> Unit,
    private val signOutOfCallGuard: (String) -> Unit,
    private val isAccountSyncInProgress: MutableState<Boolean>,
    private val accountStatusMessage: MutableState<String?>,
    private val reviewerUsername: MutableState<String>,
    private val reviewerPassword: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        authScope.launch {
            isAccountSyncInProgress.value = true
            accountStatusMessage.value = "Signing in with reviewer credentials…"
            try {
                val exchange = withContext(Dispatchers.IO) {
                    // Only the username is trimmed. The password is sent exactly as typed.
                    app.container.accountRepository.signInWithReviewerCredentials(
                        reviewerUsername.value.trim(),
                        reviewerPassword.value,
                    )
                }
                // The session and credit balance are stored before the status refetch, so that
                // refetch runs against the saved session.
                app.container.authRepository.saveSession(exchange.session)
                app.container.creditRepository.setCredits(exchange.accountSnapshot.creditBalance)
                // Re-read the account status with the fresh session token
                val snapshot = withContext(Dispatchers.IO) {
                    app.container.accountRepository.fetchAccountStatus(exchange.session.sessionToken)
                }
                applyAccountSnapshot(snapshot, "Reviewer access connected.")
            } catch (exception: Exception) {
                // A failure at any step, whether the exchange, storing or refetch, ends in
                // sign-out. It passes the exception message, or the fallback text when the message
                // is null.
                signOutOfCallGuard(exception.message ?: "Reviewer sign-in failed.")
            } finally {
                // Runs in finally, so the busy flag clears after both success and failure.
                isAccountSyncInProgress.value = false
            }
        }
    }
}
