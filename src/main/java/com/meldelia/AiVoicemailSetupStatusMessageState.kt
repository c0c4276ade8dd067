/*
 * Supplies a new Compose state for the voicemail setup status message, starting as null on every
 * call.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AiVoicemailSetupStatusMessageState :
    () -> MutableState<String?> {
override fun invoke(): MutableState<String?> {
        return mutableStateOf<String?>(null)
    }
}
