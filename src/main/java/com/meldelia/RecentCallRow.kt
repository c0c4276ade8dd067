/*
 * Draws one call-history entry as a row that calls `onCall` when tapped anywhere. The row holds a
 * direction icon, a title line and a detail line whose parts are joined with " · ". The colour
 * from `isMissed` tints both the icon and the title, so the colour and the icon can follow
 * different fields of the same event.
 */
package com.meldelia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.CallMade
import androidx.compose.material.icons.automirrored.rounded.CallMissed
import androidx.compose.material.icons.automirrored.rounded.CallReceived
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldelia.data.screening.CallDirection
import com.meldelia.data.screening.CallEvent
import java.text.DateFormat
import java.util.Date

/**
 * One call in Recents; a tap calls the number back. Missed calls are drawn in the error colour.
 */
@Composable
internal fun RecentCallRow(
    event: CallEvent,
    onCall: () -> Unit,
) {
    // Only `isMissed` decides the colour: the error colour when it is true, the primary colour
    // otherwise.
    val tint = if (event.isMissed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onCall).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            imageVector = when (event.direction) {
                // This `when` has one branch per `CallDirection` value, so a new direction will
                // not compile until it gets an icon here.
                CallDirection.INCOMING -> Icons.AutoMirrored.Rounded.CallReceived
                CallDirection.OUTGOING -> Icons.AutoMirrored.Rounded.CallMade
                CallDirection.MISSED -> Icons.AutoMirrored.Rounded.CallMissed
            },
            contentDescription = event.direction.name.lowercase(),
            tint = tint,
        )
        // `weight(1f)` gives the text column all the width the icon leaves over.
        Column(modifier = Modifier.weight(1f)) {
            // The title falls back in order: contact name, then the phone number, then
            // `WITHHELD_NUMBER_LABEL` when the number is an empty string.
            Text(text = event.contactName ?: event.phoneNumber.ifEmpty { CallEvent.WITHHELD_NUMBER_LABEL }, style = MaterialTheme.typography.titleSmall, color = tint)
            // `listOfNotNull` drops any part that is absent. For contact "Ann" on 555 with the
            // call silenced, the line reads "555 · <date time> · Silenced". With no contact the
            // number is already the title, so the line starts at the date.
            val detail = listOfNotNull(
                event.phoneNumber.takeIf { event.contactName != null },
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(event.timestampMillis)),
                "Silenced".takeIf { event.silenced },
            ).joinToString(" · ")
            Text(text = detail, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
