/*
 * Draws the call history row at a given index, with a click callback bound to that event, followed
 * by a divider unless it is the final row.
 */
package com.meldelia

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.meldelia.data.screening.CallEvent

class RecentCallItemContent(
    private val items: List<CallEvent>,
    private val filteredEvents: List<CallEvent>,
    private val onCallRecent: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ): Unit {
        val event: CallEvent = items[index]
        RecentCallRow(
            event = event,
            onCall = RecentCallClick(onCallRecent, event),
        )

        // The last row gets no divider; e.g. with 3 filtered events, indices 0 and 1 get a divider
        // and index 2 does not.
        if (index < filteredEvents.lastIndex) {
            LookListDivider()
        }
    }
}
