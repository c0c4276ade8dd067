package com.meldelia.data.auth

/**
 * A non-2xx answer from the backend; callers sign out on statusCode 401.
 */
class CallGuardApiException(
    val statusCode: Int,
    override val message: String,
) : Exception(message)
