/*
 * Fetches the account status on Dispatchers.IO. It passes the snapshot to applyAccountSnapshot
 * with no message, or passes any Exception to handleAccountFailure along with showMessage.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import com.meldelia.data.auth.CallGuardAccountSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshLiveAccountSync(
    app: CallGuardApplication,
    sessionToken: String,
    showMessage: Boolean,
    isAccountSyncInProgressState: MutableState<Boolean>,
    applyAccountSnapshot: (CallGuardAccountSnapshot, String?) -> Unit,
    handleAccountFailure: (Throwable, Boolean) -> Unit,
) {
    isAccountSyncInProgressState.value = true
    try {
        val snapshot = withContext(Dispatchers.IO) {
            app.container.accountRepository.fetchAccountStatus(sessionToken)
        }
        applyAccountSnapshot(snapshot, null)
    } catch (error: Exception) {
        handleAccountFailure(error, showMessage)
    } finally {
        // This runs after success and failure alike, so the in-progress flag is cleared once the
        // fetch ends.
        isAccountSyncInProgressState.value = false
    }
}
