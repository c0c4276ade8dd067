/*
 * Fetches fresh account status using the session token from a completed auth exchange and returns
 * the repository's snapshot.
 */
package com.meldelia

import com.meldelia.data.auth.CallGuardAccountSnapshot
import com.meldelia.data.auth.CallGuardAuthExchange

internal suspend fun fetchRefreshedSnapshot(
    app: CallGuardApplication,
    exchange: CallGuardAuthExchange,
): CallGuardAccountSnapshot = app.container.accountRepository.fetchAccountStatus(exchange.session.sessionToken)
