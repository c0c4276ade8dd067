/*
 * Opens the top-up web page named in the current account snapshot, reading it at tap time. With no
 * snapshot, links or URL, nothing happens.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import com.meldelia.data.auth.CallGuardAccountSnapshot

internal class OpenTopUpPortalAction(
    private val activity: DialerActivity,
    private val accountSnapshot: MutableState<CallGuardAccountSnapshot?>,
  ) : () -> Unit {
  override fun invoke() {
    val topUpUrl = accountSnapshot.value?.links?.topUpUrl
    if (topUpUrl != null) {
      activity.openUrl(topUpUrl)
    }
  }
}
