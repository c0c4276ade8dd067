package com.meldelia.data.auth

/**
 * One reading of the account status. voicemailRouting and incomingCallBackground are null when the
 * server sends no such section.
 */
data class CallGuardAccountSnapshot(
    val user: CallGuardUser,
    val creditBalance: Int,
    val creditCurrency: String,
    val canUseAi: Boolean,
    val minimumCreditsToStart: Int,
    val creditsPerMinute: Int,
    val chargeOnlyWhenAiModeEnabled: Boolean,
    val voicemailRouting: CallGuardVoicemailRouting?,
    val incomingCallBackground: CallGuardIncomingCallBackground?,
    val links: CallGuardAccountLinks,
)
