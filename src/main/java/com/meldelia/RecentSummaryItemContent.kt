/*
 * Draws the AI call summary row at a given index, with a remembered click callback built from that
 * summary and the shared selected-handoff state, followed by a divider between rows.
 */
package com.meldelia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.meldelia.data.handoff.AiCallSummaryRecord

class RecentSummaryItemContent(
    private val items: List<AiCallSummaryRecord>,
    private val selectedSummaryHandoffId: MutableState<String?>,
    private val filteredSummaries: List<AiCallSummaryRecord>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ): Unit {
        val summary: AiCallSummaryRecord = items[index]
        // Keyed on both the state object and the summary, so recomposition reuses the same
        // callback until either of them changes.
        val selectSummary = remember(selectedSummaryHandoffId, summary) {
            RecentsSummaryClick(summary, selectedSummaryHandoffId)
        }

        SummaryRow(
            summary = summary,
            onClick = selectSummary,
        )

        // No divider after the row at filteredSummaries' last index.
        if (index < filteredSummaries.lastIndex) {
            LookListDivider()
        }
    }
}
