/*
 * Holds the optional account web links read from an account status reply.
 */
package com.meldelia.data.auth

data class CallGuardAccountLinks(
    val accountSetupUrl: String?,
    val topUpUrl: String?,
    val accountUrl: String?,
    val adminUrl: String?
)
