/*
 * Shows Recents as two sections chosen by chips: local call history, and AI call summaries, which
 * need sign-in. The section, the two filters and the selected summary id live in remembered state
 * objects. Two effects drive the section from outside: one reacts to sign-in and one to a
 * notification's request for a summary. Each section filters its list before handing it to a
 * `LazyColumn`. The summaries section can also show a detail card for the selected id, built by
 * `SummaryDetail`, which turns a summary into an outgoing `CallEvent` for calling back.
 */
package com.meldelia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldelia.data.handoff.AiCallSummaryRecord
import com.meldelia.data.screening.CallDirection
import com.meldelia.data.screening.CallEvent

/**
 * Recents has two sections: the app's own call history, and the AI call summaries from the account.
 */
@Composable
internal fun RecentsTab(
    events: List<CallEvent>,
    summaries: List<AiCallSummaryRecord>,
    summariesLoading: Boolean,
    summariesStatusMessage: String?,
    isSignedIn: Boolean,
    isAccountSyncInProgress: Boolean,
    isGoogleSignInAvailable: Boolean,
    onReviewerTestSignIn: () -> Unit,
    onGoogleSignInClick: () -> Unit,
    onOpenNumber: (CallEvent) -> Unit,
    onOpenSummariesTab: () -> Unit,
    onReplyWithAi: (AiCallSummaryRecord) -> Unit,
    activeSummaryActionHandoffId: String?,
    activeHandoffId: String?,
    activeHandoffOpenToken: Int,
) {
    // `remember` keeps these objects across recompositions only while `RecentsTab` stays composed.
    // If it leaves composition, the section, the filters and the selection start over.
    val section = remember { RecentsSectionState() }
    val callFilter = remember { RecentsFilterState() }
    val summaryFilter = remember { RecentsSummaryFilterState() }
    val selectedSummaryHandoffId = remember { RecentsSummaryHandoffIdState() }
    // A sign-in from the hint below loads the summaries it was shown for. This runs before the
    // effect below, so a start on a requested summary doesn't load them twice.
    LaunchedEffect(isSignedIn) {
        if (isSignedIn && section.value == RecentSectionTab.SUMMARIES) onOpenSummariesTab()
    }
    // A notification asked for one summary: show the section with it selected. The token makes a
    // second request for the same summary select it again.
    LaunchedEffect(activeHandoffId, activeHandoffOpenToken) {
        if (activeHandoffId != null) {
            section.value = RecentSectionTab.SUMMARIES
            selectedSummaryHandoffId.value = activeHandoffId
        }
    }
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip is drawn per `RecentSectionTab` entry. Picking SUMMARIES also calls
            // `onOpenSummariesTab` each time, even when it is already selected.
            RecentSectionTab.entries.forEach { tab ->
                FilterChip(
                    selected = section.value == tab,
                    onClick = {
                        section.value = tab
                        if (tab == RecentSectionTab.SUMMARIES) onOpenSummariesTab()
                    },
                    label = { Text(tab.label) },
                )
            }
        }
        when (section.value) {
            RecentSectionTab.CALLS -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    RecentCallFilter.entries.forEach { filter ->
                        FilterChip(selected = callFilter.value == filter, onClick = { callFilter.value = filter }, label = { Text(filter.label) })
                    }
                }
                // Only the MISSED filter narrows the list, keeping events where `isMissed` is
                // true. Any other filter shows every event.
                val filtered = if (callFilter.value == RecentCallFilter.MISSED) events.filter { it.isMissed } else events
                // The empty message is shown in addition to the list, not instead of it. The
                // `LazyColumn` below is still composed, with zero items.
                if (filtered.isEmpty()) {
                    Text(
                        text = if (callFilter.value == RecentCallFilter.MISSED) "No missed calls." else "No calls yet.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The row hands back only the number; the event it came from is the one dialed.
                val onCallRecent: (String) -> Unit = { number -> filtered.firstOrNull { it.phoneNumber == number }?.let(onOpenNumber) }
                // `filtered` is passed both as the key source and as the item content, so keys and
                // rows come from the same list on each pass. If two events share a number,
                // `onCallRecent` dials the first matching one in that list.
                LazyColumn {
                    items(
                        count = filtered.size,
                        key = RecentCallKey({ _, event -> event.id }, filtered),
                        contentType = RecentCallContentType(filtered),
                    ) { index ->
                        RecentCallItemContent(filtered, filtered, onCallRecent)(this, index)
                    }
                }
            }
            RecentSectionTab.SUMMARIES -> {
                // While signed out, this section shows only the hint and the two sign-in buttons.
                if (!isSignedIn) {
                    Text("Sign in to see the summaries of calls the AI handled.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Both buttons are disabled during an account sync. The Google button also
                    // needs `isGoogleSignInAvailable`.
                    FilledTonalButton(onClick = onReviewerTestSignIn, enabled = !isAccountSyncInProgress, shape = CircleShape) {
                        ReviewerSignInLabel(isAccountSyncInProgress)
                    }
                    Button(
                        onClick = onGoogleSignInClick,
                        enabled = isGoogleSignInAvailable && !isAccountSyncInProgress,
                        shape = CircleShape,
                    ) {
                        GoogleSignInLabel(isAccountSyncInProgress)
                    }
                    // Returning from the `Column` lambda skips the filter chips, the detail card
                    // and the list for this pass.
                    return@Column
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    RecentSummaryFilter.entries.forEach { filter ->
                        FilterChip(selected = summaryFilter.value == filter, onClick = { summaryFilter.value = filter }, label = { Text(filter.label) })
                    }
                }
                // The progress bar and the status message sit above the detail card and the list.
                // Either can appear with or without the other.
                if (summariesLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                summariesStatusMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                // The selection is looked up in the full `summaries` list, not the filtered one. A
                // selected summary keeps its detail card even when the IGNORED filter hides its
                // row. If the id matches nothing, no card is drawn.
                summaries.firstOrNull { it.handoffId == selectedSummaryHandoffId.value }?.let { summary ->
                    SummaryDetail(summary, onOpenNumber, onReplyWithAi, isReplying = activeSummaryActionHandoffId == summary.handoffId)
                }
                val filtered = if (summaryFilter.value == RecentSummaryFilter.IGNORED) {
                    // The match is an exact, case-sensitive string comparison with "ignored". Any
                    // other spelling counts as not ignored.
                    summaries.filter { it.callbackCandidateStatus == "ignored" }
                } else {
                    summaries
                }
                // While loading, the empty message is held back, so it does not flash before the
                // summaries arrive.
                if (filtered.isEmpty() && !summariesLoading) {
                    Text("No AI call summaries yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                LazyColumn {
                    // Items are keyed by `handoffId`. Lazy list keys must be unique, so two
                    // summaries with the same id in `filtered` would break this list.
                    items(count = filtered.size, key = { index -> filtered[index].handoffId }) { index ->
                        RecentSummaryItemContent(filtered, selectedSummaryHandoffId, filtered)(this, index)
                    }
                }
            }
        }
    }
}

/**
 * Detail card for one summary, with call-back and AI-reply buttons. Calling back builds a new
 * OUTGOING `CallEvent` with `id` set to the summary's `handoffId` and `timestampMillis` set to the
 * moment of the tap, then passes it to `onOpenNumber`.
 */
@Composable
private fun SummaryDetail(
    summary: AiCallSummaryRecord,
    onOpenNumber: (CallEvent) -> Unit,
    onReplyWithAi: (AiCallSummaryRecord) -> Unit,
    isReplying: Boolean,
) {
    // The caller may have left a different number to call back on.
    val number = summary.callbackCandidateNumber ?: summary.phoneNumber
    // The title uses `phoneNumber` when there is no contact name. The button below dials `number`,
    // which may be the callback number instead, so the two can differ.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(summary.contactName ?: summary.phoneNumber, style = MaterialTheme.typography.titleMedium)
            // The summary and the transcript are each drawn only when not null.
            summary.transcriptSummary?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            summary.transcriptText?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilledTonalButton(
                    onClick = {
                        onOpenNumber(
                            CallEvent(
                                id = summary.handoffId,
                                phoneNumber = number,
                                contactName = summary.contactName,
                                direction = CallDirection.OUTGOING,
                                timestampMillis = System.currentTimeMillis(),
                            ),
                        )
                    },
                    shape = CircleShape,
                ) {
                    // The label shows the same `number` that the click passes in the `CallEvent`.
                    Text("Call $number")
                }
                // `isReplying` is true only when `activeSummaryActionHandoffId` equals this
                // summary's id. Only that summary's button is disabled and relabelled.
                Button(onClick = { onReplyWithAi(summary) }, enabled = !isReplying, shape = CircleShape) {
                    Text(if (isReplying) "Replying…" else "Reply with AI")
                }
            }
        }
    }
}
