/*
 * Factory that returns a new tab selection state, which always starts on the keypad tab.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedTabState : () -> MutableState<PhoneTab> {
    override fun invoke(): MutableState<PhoneTab> = mutableStateOf(PhoneTab.KEYPAD)
}
