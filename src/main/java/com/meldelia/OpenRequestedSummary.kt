/*
 * Routes a handed-off summary id into the recents screen. The id is fixed at construction. When it
 * is non-blank, this switches to the recents tab, stores the id for the list, marks recents as
 * viewed and, only for a signed-in user, refreshes summaries.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Opens the recents tab for a summary handed off from a notification.
internal class OpenRequestedSummary(
    private val requestedSummaryHandoffId: String?,
    private val markRecentsViewed: () -> Unit,
    private val app: CallGuardApplication,
    private val refreshRecentSummaries: () -> Unit,
    private val selectedTab: MutableState<PhoneTab>,
    private val requestedSummaryHandoffIdForRecents: MutableState<String?>,
  ) {
  suspend operator fun invoke(scope: CoroutineScope) {
          // A null or blank id does nothing at all, so the current tab and state stay as they are.
          if (!requestedSummaryHandoffId.isNullOrBlank()) {
            selectedTab.value = PhoneTab.RECENTS
            requestedSummaryHandoffIdForRecents.value = requestedSummaryHandoffId
            markRecentsViewed()
            if (app.container.authRepository.isSignedIn) {
              refreshRecentSummaries()
            }
          }
  }
}
