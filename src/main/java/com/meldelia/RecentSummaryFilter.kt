/*
 * Lists the filter choices for the recent summaries list, with their display labels.
 */
package com.meldelia

internal enum class RecentSummaryFilter(val label: String) {
    ALL_CALLS("All calls"),
    IGNORED("Ignored")
}
