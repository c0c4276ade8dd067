/*
 * Lays out the rows of the settings lists. `SettingRow` ends in either the text "Granted" or a
 * button that asks for the role or permission. `SettingToggleRow` ends in a switch. Both use
 * `SettingText` for the title and description, with the same padding and spacing, so the two kinds
 * of row line up.
 */
package com.meldelia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A role or permission row: "Granted" once the app has it, otherwise the button that asks for it.
 */
@Composable
internal fun SettingRow(
    icon: ImageVector,
    title: String,
    description: String,
    granted: Boolean,
    actionLabel: String,
    onAction: () -> Unit,
) {
    // The row has no click handler of its own. Only the trailing button responds to taps.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon has no content description, so the title text alone names the row.
        Icon(imageVector = icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        // `weight(1f)` lets the text take the leftover width, which pushes the status text or the
        // button to the end of the row.
        SettingText(title, description, Modifier.weight(1f))
        // Once `granted` is true the button is gone, so `onAction` cannot be reached from this
        // row.
        if (granted) {
            Text(
                text = "Granted",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
        } else {
            FilledTonalButton(onClick = onAction, shape = CircleShape) {
                Text(actionLabel)
            }
        }
    }
}

/**
 * A title and description followed by a switch that shows `checked`.
 */
@Composable
internal fun SettingToggleRow(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingText(title, description, Modifier.weight(1f))
        // The switch keeps no state of its own. It shows the caller's `checked` value and only
        // changes when `onCheckedChange` leads the caller to pass a new value.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * The bold title sits over a smaller, muted description. The caller's `modifier` carries the row
 * weight, so the column fills the space beside the trailing control.
 */
@Composable
private fun SettingText(title: String, description: String, modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(text = title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        Text(
            text = description,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
