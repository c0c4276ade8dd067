/*
 * Renders one call summary as a tappable list row, with a title line and a short preview below it.
 */
package com.meldelia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.meldelia.data.handoff.AiCallSummaryRecord

/**
 * One AI-handled call in Recents ▸ Summaries; a tap selects it.
 */
@Composable
internal fun SummaryRow(
    summary: AiCallSummaryRecord,
    onClick: () -> Unit,
) {
    // Clickable comes before padding, so the padded area is tappable too.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp)) {
        // Shows the contact name when known, otherwise the raw phone number.
        Text(text = summary.contactName ?: summary.phoneNumber, style = MaterialTheme.typography.titleSmall)
        // At most two lines, cut off with an ellipsis, with a placeholder while transcriptSummary
        // is null.
        Text(
            text = summary.transcriptSummary ?: "No summary yet.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
