/*
 * Fills one button slot with either a merge-calls or an add-call control, chosen by the UI state,
 * each with its own enabled flag and callback.
 */
package com.meldelia.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Merge
import androidx.compose.runtime.Composable

import com.meldelia.telecom.ActiveCallUiState

@Composable
internal fun MergeOrAddCallButton(
    uiState: ActiveCallUiState,
    onMergeCalls: () -> Unit,
    onAddCall: () -> Unit
) {
    // The merge variant is icon-only, so its content description carries its accessible name.
    if (uiState.showMergeButton) {
        SymbolCallControlButton(
            icon = Icons.Rounded.Merge,
            contentDescription = "Merge calls",
            isEnabled = uiState.canMergeCalls,
            onClick = onMergeCalls
        )
    } else {
        NativeCallControlButton(
            label = "Add call",
            icon = Icons.Rounded.Add,
            isEnabled = uiState.canAddCall,
            onClick = onAddCall
        )
    }
}
