package com.meldelia.data.auth

/**
 * expiresAt stays null when the server sends none.
 */
data class CallGuardSession(
    val sessionToken: String,
    val expiresAt: String?,
    val user: CallGuardUser,
)
