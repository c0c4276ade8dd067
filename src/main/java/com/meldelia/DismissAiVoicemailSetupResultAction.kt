/*
 * Closes the setup result dialog without touching the verified flag, the setup flow or
 * preferences.
 */
package com.meldelia

import androidx.compose.runtime.MutableState

internal class DismissAiVoicemailSetupResultAction(
private val showAiVoicemailSetupResultDialog: MutableState<Boolean>
) : () -> Unit {
override fun invoke() {
                showAiVoicemailSetupResultDialog.value = false
            }
}
