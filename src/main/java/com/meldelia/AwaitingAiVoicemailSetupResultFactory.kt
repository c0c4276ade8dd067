/*
 * Supplies a fresh Compose state flag, starting false, for awaiting an AI voicemail setup result.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AwaitingAiVoicemailSetupResultFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
