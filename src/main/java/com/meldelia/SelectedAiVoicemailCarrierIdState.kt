/*
 * Creates a nullable string state seeded from the stored voicemail carrier id. The explicit
 * String? type lets callers later set it to null.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class SelectedAiVoicemailCarrierIdState(private val app: CallGuardApplication) : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> =
        mutableStateOf<String?>(app.container.appPreferences.aiVoicemailCarrierId)
}
