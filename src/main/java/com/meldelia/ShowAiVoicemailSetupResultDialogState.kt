/*
 * Factory that returns a new boolean state controlling the setup result dialog, which always
 * starts hidden.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowAiVoicemailSetupResultDialogState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
