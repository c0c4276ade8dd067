package com.meldelia.data.auth

/**
 * What a sign-in returns: the session to keep and the account as the server saw it then.
 */
data class CallGuardAuthExchange(
    val session: CallGuardSession,
    val accountSnapshot: CallGuardAccountSnapshot,
)
