/*
 * Supplies the initial dialpad visibility state, a MutableState that starts hidden (false).
 */
package com.meldelia.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowDialpadInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
