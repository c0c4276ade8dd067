package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class DialerActivityOnCreate_1_aiVoicemailCarrierVerified_2(
private val app: CallGuardApplication
) : () -> MutableState<Boolean> {
override fun invoke(): MutableState<Boolean> {
        // Seeds state from stored preferences, so an earlier verification persists across
        // relaunches.
        return mutableStateOf(app.container.appPreferences.aiVoicemailCarrierVerified)
    }
}
