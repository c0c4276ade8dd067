/*
 * Creates a new Compose state for a detected carrier id that starts as null.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DetectedAiVoicemailCarrierIdState : Function0<MutableState<String?>> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
