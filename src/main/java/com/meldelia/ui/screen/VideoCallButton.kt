/*
 * Renders the video call button, highlighted while the call is a video call and enabled by
 * canVideoCall; taps go straight to onVideoCall.
 */
package com.meldelia.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.runtime.Composable

import com.meldelia.telecom.ActiveCallUiState

@Composable
internal fun VideoCallButton(
    uiState: ActiveCallUiState,
    onVideoCall: () -> Unit
) {
    NativeCallControlButton(
        label = "Video call",
        icon = Icons.Rounded.Videocam,
        isActive = uiState.isVideoCall,
        isEnabled = uiState.canVideoCall,
        onClick = onVideoCall
    )
}
