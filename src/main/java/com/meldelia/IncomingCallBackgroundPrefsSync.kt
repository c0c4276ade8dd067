/*
 * Copies the three incoming-call background values from the saved preferences into the caller's
 * Compose states and overwrites what they hold, so it should be invoked after those preferences
 * change. It only reads the preferences and writes nothing back.
 */
package com.meldelia

import androidx.compose.runtime.MutableState

internal class IncomingCallBackgroundPrefsSync(
    private val app: CallGuardApplication,
    private val incomingCallBackgroundPrompt: MutableState<String>,
    private val incomingCallBackgroundUpdatedAt: MutableState<String>,
    private val incomingCallBackgroundImagePath: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        incomingCallBackgroundPrompt.value = app.container.appPreferences.incomingCallBackgroundPrompt
        incomingCallBackgroundUpdatedAt.value = app.container.appPreferences.incomingCallBackgroundUpdatedAt
        incomingCallBackgroundImagePath.value = app.container.appPreferences.incomingCallBackgroundImagePath
    }
}
