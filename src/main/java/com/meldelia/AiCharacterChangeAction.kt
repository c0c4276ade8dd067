/*
 * Records the chosen AI character by its id only. The id goes both into the Compose state the
 * screen reads and into the app preferences.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import com.meldelia.data.character.CallGuardAiCharacter

internal class AiCharacterChangeAction(
    private val app: CallGuardApplication,
    private val selectedAiCharacterId: MutableState<String>,
  ) : (CallGuardAiCharacter) -> Unit {
  override fun invoke(character: CallGuardAiCharacter) {
    selectedAiCharacterId.value = character.id
    app.container.appPreferences.selectedAiCharacterId = character.id
  }
}
