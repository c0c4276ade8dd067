/*
 * Maps a character to its id, returned as a nullable Any.
 */
package com.meldelia

import com.meldelia.data.character.CallGuardAiCharacter

internal object CharacterIdSelector : Function1<CallGuardAiCharacter, Any?> {
        override fun invoke(character: CallGuardAiCharacter): Any? = character.id
    }
