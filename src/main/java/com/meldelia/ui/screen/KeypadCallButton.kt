/*
 * Renders the keypad control, which flips a dialpad visibility flag the caller owns instead of
 * calling back, so the caller's screen reacts to it.
 */
package com.meldelia.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.meldelia.telecom.ActiveCallUiState

@Composable
internal fun KeypadCallButton(
    uiState: ActiveCallUiState,
    showDialpad: MutableState<Boolean>
) {
    NativeCallControlButton(
        label = "Keypad",
        icon = Icons.Rounded.Dialpad,
        isActive = showDialpad.value,
        isEnabled = uiState.canDisconnect || uiState.isOnHold,
        onClick = { showDialpad.value = !showDialpad.value }
    )
}
