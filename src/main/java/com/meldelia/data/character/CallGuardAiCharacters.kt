package com.meldelia.data.character

object CallGuardAiCharacters {
    private val farmerJoe = CallGuardAiCharacter(
        id = "farmer-joe",
        name = "Farmer Joe",
        description = "A slow-talking farmer who keeps callers busy and asks what they want.",
        isConfigured = true,
    )

    val all: List<CallGuardAiCharacter> = listOf(
        farmerJoe,
        CallGuardAiCharacter("slot-2", "Character slot 2", "Not configured yet; uses Farmer Joe.", isConfigured = false),
        CallGuardAiCharacter("slot-3", "Character slot 3", "Not configured yet; uses Farmer Joe.", isConfigured = false),
    )

    fun defaultId(): String = farmerJoe.id

    /**
     * A null or unknown id, such as one stored by an older build, gives the default character.
     */
    fun findById(id: String?): CallGuardAiCharacter = all.firstOrNull { it.id == id } ?: farmerJoe
}
