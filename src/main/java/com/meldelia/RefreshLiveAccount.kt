/*
 * Either resets the account UI state at once for a signed-out session or launches
 * refreshLiveAccountSync on authScope. As a (Boolean) -> Unit it is invoked like a lambda, and the
 * flag says whether a failure should show a message.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import com.meldelia.data.auth.CallGuardAccountSnapshot
import com.meldelia.telecom.ActiveCallManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RefreshLiveAccount(
    private val app: CallGuardApplication,
    private val authScope: CoroutineScope,
    private val signedInEmailState: MutableState<String?>,
    private val liveCreditsState: MutableState<Int>,
    private val accountSnapshotState: MutableState<CallGuardAccountSnapshot?>,
    private val isAccountSyncInProgressState: MutableState<Boolean>,
    private val applyAccountSnapshot: (CallGuardAccountSnapshot, String?) -> Unit,
    private val handleAccountFailure: (Throwable, Boolean) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(showMessage: Boolean) {
        val sessionToken = app.container.authRepository.sessionToken
        // A null or blank token counts as signed out, so state is cleared and AI availability is
        // set off with zero credits, without any fetch.
        if (sessionToken.isNullOrBlank()) {
            signedInEmailState.value = null
            liveCreditsState.value = 0
            accountSnapshotState.value = null
            ActiveCallManager.refreshAiAvailability(false, 0)
            isAccountSyncInProgressState.value = false
            return
        }

        // The token is captured here, so the launched sync uses this value even if the
        // repository's token changes later.
        authScope.launch {
            refreshLiveAccountSync(
                app = app,
                sessionToken = sessionToken,
                showMessage = showMessage,
                isAccountSyncInProgressState = isAccountSyncInProgressState,
                applyAccountSnapshot = applyAccountSnapshot,
                handleAccountFailure = handleAccountFailure,
            )
        }
    }
}
