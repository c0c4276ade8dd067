package com.meldelia.data.handoff

/**
 * What the phone sends to hand a live call to the AI. userId and aiCharacterId are left out of the
 * request when blank.
 */
data class AiHandoffRequest(
    val userId: String?,
    val phoneNumber: String,
    val contactName: String?,
    val spamLabel: String?,
    val spamScore: Int?,
    val suggestedDecision: String,
    val aiCharacterId: String?,
    val handoffMode: String,
    val billingMode: String,
    val aiStartCreditCost: Int,
    val aiCreditsPerMinute: Int,
    val chargeOnlyWhenAiModeEnabled: Boolean,
)
