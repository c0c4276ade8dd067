/*
 * Renders the Bluetooth control as a labeled call button whose highlight and enabled state come
 * from the call UI state.
 */
package com.meldelia.ui.screen

import android.telecom.CallAudioState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bluetooth
import androidx.compose.runtime.Composable

import com.meldelia.telecom.ActiveCallUiState

@Composable
internal fun BluetoothCallButton(
    uiState: ActiveCallUiState,
    onBluetoothClick: () -> Unit
) {
    NativeCallControlButton(
        label = "Bluetooth",
        icon = Icons.Rounded.Bluetooth,
        isActive = uiState.currentAudioRoute == CallAudioState.ROUTE_BLUETOOTH,
        isEnabled = uiState.canUseBluetooth,
        onClick = onBluetoothClick
    )
}
