/*
 * Hands a Google ID token to the account repository for exchange.
 */
package com.meldelia

internal suspend fun exchangeGoogleSignIn(
    app: CallGuardApplication,
    googleIdToken: String,
) = app.container.accountRepository.exchangeGoogleIdToken(googleIdToken)
