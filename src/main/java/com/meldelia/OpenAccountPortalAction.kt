/*
 * Opens the account web page from the account snapshot, reading it at tap time. When the snapshot,
 * its links or the account URL is null, a tap does nothing.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import com.meldelia.data.auth.CallGuardAccountSnapshot

internal class OpenAccountPortalAction(
    private val activity: DialerActivity,
    private val accountSnapshot: MutableState<CallGuardAccountSnapshot?>,
  ) : () -> Unit {
  override fun invoke() {
    val accountLink = accountSnapshot.value?.links?.accountUrl
    if (accountLink != null) {
      activity.openUrl(accountLink)
    }
  }
}
