/*
 * Creates a boolean state that starts true only when a non-blank voicemail carrier id is stored
 * and that carrier is not yet marked verified. A blank id gives false whatever the verified flag
 * is.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class ShowAiVoicemailCarrierChooserState(private val app: CallGuardApplication) : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(
        app.container.appPreferences.aiVoicemailCarrierId.isNotBlank() &&
            !app.container.appPreferences.aiVoicemailCarrierVerified,
    )
}
