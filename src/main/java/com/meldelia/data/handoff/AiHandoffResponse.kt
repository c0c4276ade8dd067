package com.meldelia.data.handoff

/**
 * meteringSessionId is null when the server does not meter this handoff; telephonyTargetNumber is
 * the number the phone dials so the AI joins the call.
 */
data class AiHandoffResponse(
    val handoffId: String,
    val status: String,
    val statusDetail: String?,
    val message: String,
    val remainingCredits: Int,
    val meteringSessionId: String?,
    val telephonyTargetNumber: String?,
    val provider: String?,
    val aiCharacterId: String?,
    val aiCharacterName: String?,
    val handoffMode: String?,
)
