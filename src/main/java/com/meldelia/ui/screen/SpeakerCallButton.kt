/*
 * Renders the speaker toggle, with its icon and highlight following the speaker flag and each tap
 * requesting the opposite state.
 */
package com.meldelia.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.runtime.Composable

import com.meldelia.telecom.ActiveCallUiState

@Composable
internal fun SpeakerCallButton(
    uiState: ActiveCallUiState,
    onToggleSpeaker: (Boolean) -> Unit
) {
    val icon = if (uiState.isSpeakerOn) {
        Icons.AutoMirrored.Rounded.VolumeUp
    } else {
        Icons.AutoMirrored.Rounded.VolumeOff
    }

    NativeCallControlButton(
        label = "Speaker",
        icon = icon,
        isActive = uiState.isSpeakerOn,
        isEnabled = uiState.canUseSpeaker,
        onClick = { onToggleSpeaker(!uiState.isSpeakerOn) }
    )
}
