/*
 * Immutable record of one callback candidate for a handoff, with optional contact, summary and
 * detection-time fields.
 */
package com.meldelia.data.handoff

data class CallbackCandidateRecord(
    val handoffId: String,
    val callbackNumber: String,
    val contactName: String?,
    val originalPhoneNumber: String,
    val spamLabel: String,
    val transcriptSummary: String?,
    val callbackCandidateDetectedAt: String?,
    val updatedAt: String,
)
