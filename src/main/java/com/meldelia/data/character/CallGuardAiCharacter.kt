package com.meldelia.data.character

/**
 * One AI character slot. An unconfigured slot can be chosen, but the AI speaks as Farmer Joe for it.
 */
data class CallGuardAiCharacter(
    val id: String,
    val name: String,
    val description: String,
    val isConfigured: Boolean,
)
