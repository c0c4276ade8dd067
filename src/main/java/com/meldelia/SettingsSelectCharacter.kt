/*
 * Zero-argument click handler that passes its captured character to the selection callback when
 * invoked.
 */
package com.meldelia

import com.meldelia.data.character.CallGuardAiCharacter

internal class SettingsSelectCharacter(
    private val onSelectAiCharacter: (CallGuardAiCharacter) -> Unit,
    private val character: CallGuardAiCharacter,
) : Function0<Unit> {
        override fun invoke() {
            onSelectAiCharacter(character)
        }
    }
