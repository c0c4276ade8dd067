package com.meldelia.data.handoff

/**
 * One AI-handled call as the server summarises it. callbackCandidateStatus is "ignored" once the
 * user has ignored the caller's callback request.
 */
data class AiCallSummaryRecord(
    val handoffId: String,
    val phoneNumber: String,
    val contactName: String?,
    val spamLabel: String,
    val status: String,
    val transcriptSummary: String?,
    val transcriptText: String?,
    val callbackCandidateNumber: String?,
    val callbackCandidateStatus: String?,
    val callbackCandidateDetectedAt: String?,
    val updatedAt: String,
)
