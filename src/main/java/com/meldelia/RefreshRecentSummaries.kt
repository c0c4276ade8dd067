/*
 * Starts a recent-summaries refresh. With no usable session it clears the list, status message and
 * loading flag at once. Otherwise it launches refreshRecentSummariesSync on authScope with the
 * same states and the activity. As a () -> Unit it can be passed where a plain callback is
 * expected.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import com.meldelia.data.handoff.AiCallSummaryRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RefreshRecentSummaries(
    private val app: CallGuardApplication,
    private val authScope: CoroutineScope,
    private val recentSummariesState: MutableState<List<AiCallSummaryRecord>>,
    private val summariesStatusMessageState: MutableState<String?>,
    private val summariesLoadingState: MutableState<Boolean>,
    private val activity: DialerActivity,
) : () -> Unit {
    override fun invoke() {
        val sessionToken = app.container.authRepository.sessionToken
        if (sessionToken.isNullOrBlank()) {
            recentSummariesState.value = emptyList()
            summariesStatusMessageState.value = null
            summariesLoadingState.value = false
            return
        }

        // The activity is passed along for the callback-candidate follow-up poll.
        authScope.launch {
            refreshRecentSummariesSync(
                summariesLoadingState = summariesLoadingState,
                app = app,
                recentSummariesState = recentSummariesState,
                activity = activity,
                summariesStatusMessageState = summariesStatusMessageState,
            )
        }
    }
}
