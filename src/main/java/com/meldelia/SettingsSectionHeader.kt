/*
 * Draws one tappable accordion header, with the section name in bold above a smaller explanation
 * and an expand or collapse chevron at the end. The whole row calls onToggle. The expanded flag
 * only picks the icon and its spoken label, so the caller owns the open state.
 */
package com.meldelia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A settings section's header: the section name (kicker) over its explanation. attentionColor, when
 * given, marks a section that still needs the user.
 */
@Composable
internal fun SettingsSectionHeader(
    kicker: String,
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    topPadding: Dp = 0.dp,
    attentionColor: Color? = null,
) {
    // The top padding comes before clickable, so that gap stays outside the tap area. The inner
    // padding comes after clickable, so it enlarges the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topPadding)
            .clickable(onClick = onToggle)
            .padding(horizontal = 6.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Weight 1f gives the text column all the width left after the icon, which keeps the
        // chevron at the end edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = kicker,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = attentionColor ?: MaterialTheme.colorScheme.onSurface,
            )
            Text(
                text = title,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The spoken label includes the section name. The chevron also takes attentionColor, so a
        // flagged section is marked in both its name and its icon.
        Icon(
            imageVector = if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
            contentDescription = if (expanded) "Collapse $kicker" else "Expand $kicker",
            tint = attentionColor ?: MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
