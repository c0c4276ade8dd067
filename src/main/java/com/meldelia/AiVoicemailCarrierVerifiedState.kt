/*
 * Builds a new Compose state seeded once from the stored carrier-verified flag. It does not follow
 * later changes to the preference.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class AiVoicemailCarrierVerifiedState(
private val app: CallGuardApplication
) : () -> MutableState<Boolean> {
override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(app.container.appPreferences.aiVoicemailCarrierVerified)
    }
}
