package com.meldelia

import androidx.compose.runtime.MutableState
import com.meldelia.data.handoff.AiCallSummaryRecord

/**
 * Click handler that selects this summary in Recents.
 */
internal class RecentsSummaryClick(
    private val summary: AiCallSummaryRecord,
    private val selectedSummaryHandoffId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedSummaryHandoffId.value = summary.handoffId
    }
}
