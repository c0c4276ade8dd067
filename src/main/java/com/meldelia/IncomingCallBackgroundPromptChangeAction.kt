/*
 * Keeps the incoming-call background prompt in step on every edit, in both the Compose state and
 * the saved preference.
 */
package com.meldelia

import androidx.compose.runtime.MutableState

internal class IncomingCallBackgroundPromptChangeAction(
    private val app: CallGuardApplication,
    private val incomingCallBackgroundPrompt: MutableState<String>,
  ) : (String) -> Unit {
  override fun invoke(prompt: String) {
    incomingCallBackgroundPrompt.value = prompt
    app.container.appPreferences.incomingCallBackgroundPrompt = prompt
  }
}
