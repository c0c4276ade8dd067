/*
 * Bundles the metadata for a generated incoming-call background with its image path, optional
 * remaining credits and a message.
 */
package com.meldelia.data.background

import com.meldelia.data.auth.CallGuardIncomingCallBackground

data class IncomingCallBackgroundGenerateResult(
    val metadata: CallGuardIncomingCallBackground,
    val imagePath: String,
    val remainingCredits: Int?,
    val message: String,
)
