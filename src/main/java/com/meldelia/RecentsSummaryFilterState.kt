/*
 * Creates a new state holder on each call, with the summary filter starting at ALL_CALLS.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object RecentsSummaryFilterState : () -> MutableState<RecentSummaryFilter> {
    override fun invoke(): MutableState<RecentSummaryFilter> = mutableStateOf(RecentSummaryFilter.ALL_CALLS)
}
