/*
 * Renders the mute toggle, whose label, icon and highlight all follow the current mute flag.
 */
package com.meldelia.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.runtime.Composable

import com.meldelia.telecom.ActiveCallUiState

@Composable
internal fun MuteCallButton(
    uiState: ActiveCallUiState,
    onToggleMute: (Boolean) -> Unit
) {
    val label = if (uiState.isMuted) "Unmute" else "Mute"
    val icon = if (uiState.isMuted) Icons.Rounded.MicOff else Icons.Rounded.Mic

    NativeCallControlButton(
        label = label,
        icon = icon,
        isActive = uiState.isMuted,
        isEnabled = uiState.canToggleMute,
        onClick = { onToggleMute(!uiState.isMuted) }
    )
}
