/*
 * Loads up to 25 recent AI summaries on Dispatchers.IO and publishes them, then runs a
 * callback-candidate poll limited to 10 entries. A failed poll is only logged. The loading flag
 * brackets the whole sequence, and a failed load sets the status message instead.
 */
package com.meldelia

import android.util.Log
import androidx.compose.runtime.MutableState
import com.meldelia.data.handoff.AiCallSummaryRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshRecentSummariesSync(
    summariesLoadingState: MutableState<Boolean>,
    app: CallGuardApplication,
    recentSummariesState: MutableState<List<AiCallSummaryRecord>>,
    activity: DialerActivity,
    summariesStatusMessageState: MutableState<String?>,
) {
    summariesLoadingState.value = true
    try {
        val summaries =
            withContext(Dispatchers.IO) {
                loadRecentSummaries(app)
            }
        recentSummariesState.value = summaries
        // A failed follow-up poll is only logged; the loaded summaries stay shown.
        val followUpResult =
            runCatching {
                withContext(Dispatchers.IO) {
                    recentSummariesFollowUp(activity, app)
                }
            }
        followUpResult.onFailure { error ->
            Log.w("DialerActivity", "Callback candidate follow-up poll failed", error)
        }
        summariesStatusMessageState.value = null
    } catch (error: Exception) {
        // A load error keeps the previous list in place and shows the exception's message, or the
        // fixed text when that message is null.
        summariesStatusMessageState.value =
            error.message ?: "Unable to load AI summaries right now."
    } finally {
        summariesLoadingState.value = false
    }
}
