package com.meldelia.data.auth

/**
 * The account's app wallpaper as the server describes it; the image itself is kept on the phone.
 */
data class CallGuardIncomingCallBackground(
    val prompt: String,
    val model: String,
    val quality: String,
    val size: String,
    val outputFormat: String,
    val updatedAt: String,
)
