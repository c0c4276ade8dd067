/*
 * Shows one dialpad digit as large semibold text; as a RowScope extension it can only be called
 * inside a Row.
 */
package com.meldelia.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.DialpadKeyLabel(digit: Char) {
    Text(
        text = digit.toString(),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold
    )
}
