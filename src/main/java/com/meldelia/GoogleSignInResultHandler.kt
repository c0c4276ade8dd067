/*
 * Turns the Google sign-in screen's activity result into a CallGuard session on authScope.
 * Failures before any network call are reported in accountStatusMessage; failures after that go to
 * signOutOfCallGuard. Both early returns and the launched coroutine clear isAccountSyncInProgress.
 */
package com.meldelia

import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.meldelia.data.auth.CallGuardAccountSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes the Google sign-in result: the account's id token is exchanged for a CallGuard session,
 * then the account status is read with it. Without an account the sync flag, raised when the
 * sign-in screen opened, is cleared here.
 */
internal class GoogleSignInResultHandler(
    private val authScope: CoroutineScope,
    private val app: CallGuardApplication,
    private val applyAccountSnapshot: (CallGuardAccountSnapshot, String?) -> Unit,
    private val signOutOfCallGuard: (String?) -> Unit,
    private val isAccountSyncInProgress: MutableState<Boolean>,
    private val accountStatusMessage: MutableState<String?>,
) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        val idToken = try {
            // getResult rethrows a failed sign-in task as ApiException; a success can still carry
            // a null token, checked below.
            GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException::class.java).idToken
        } catch (error: ApiException) {
            isAccountSyncInProgress.value = false
            accountStatusMessage.value = "Google sign-in didn't return an account (${error.message})."
            return
        }
        // Null and blank tokens are treated alike and stop before any network call.
        if (idToken.isNullOrBlank()) {
            isAccountSyncInProgress.value = false
            accountStatusMessage.value = "Google sign-in didn't return an ID token."
            return
        }
        // Runs asynchronously: invoke returns at once, and the flag stays raised until the finally
        // block.
        authScope.launch {
            try {
                // Network calls run on the IO dispatcher; storing the session and credits happens
                // back on authScope's context.
                val exchange = withContext(Dispatchers.IO) { exchangeGoogleSignIn(app, idToken) }
                app.container.authRepository.saveSession(exchange.session)
                app.container.creditRepository.setCredits(exchange.accountSnapshot.creditBalance)
                val snapshot = withContext(Dispatchers.IO) { fetchRefreshedSnapshot(app, exchange) }
                applyAccountSnapshot(snapshot, "Google account connected.")
            } catch (error: Exception) {
                // Any exception from the exchange, the saves, the refresh or applying the snapshot
                // lands here; a null message falls back to a fixed text.
                signOutOfCallGuard(error.message ?: "Google sign-in failed.")
            } finally {
                // Clears the flag after success and failure alike.
                isAccountSyncInProgress.value = false
            }
        }
    }
}
