/*
 * Applies a change of the AI assist switch in two steps. The Compose state is updated first, so
 * the screen reflects it, and then the stored preference is written.
 */
package com.meldelia

import androidx.compose.runtime.MutableState

internal class AiAssistEnabledChangeAction(
    private val app: CallGuardApplication,
    private val aiAssistEnabled: MutableState<Boolean>,
  ) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) {
    aiAssistEnabled.value = enabled
    app.container.appPreferences.aiAssistEnabled = enabled
  }
}
