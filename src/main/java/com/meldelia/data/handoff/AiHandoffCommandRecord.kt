package com.meldelia.data.handoff

/**
 * A command the server queued for the phone during a handoff; payload is null when none was sent.
 */
data class AiHandoffCommandRecord(
    val commandId: String,
    val handoffId: String,
    val type: String,
    val status: String,
    val payload: Map<String, Any?>?,
    val requestedBy: String?,
    val resultDetail: String?,
    val createdAt: String,
    val updatedAt: String,
)
