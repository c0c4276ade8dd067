/*
 * Marks recents as viewed only when the Recents tab is selected and at least one entry is unseen.
 */
package com.meldelia

import androidx.compose.runtime.MutableState

internal suspend fun markRecentsIfViewed(
    unseenRecentCount: Int,
    markRecentsViewed: () -> Unit,
    selectedTab: MutableState<PhoneTab>,
) {
    if (selectedTab.value == PhoneTab.RECENTS && unseenRecentCount > 0) {
        markRecentsViewed()
    }
}
