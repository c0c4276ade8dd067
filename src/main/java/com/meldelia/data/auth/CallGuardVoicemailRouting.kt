/*
 * Carries voicemail routing settings with an optional target number and fallback mode.
 */
package com.meldelia.data.auth

data class CallGuardVoicemailRouting(
    val mode: String,
    val targetNumber: String?,
    val supportedCarriers: List<String>,
    val fallbackMode: String?,
)
