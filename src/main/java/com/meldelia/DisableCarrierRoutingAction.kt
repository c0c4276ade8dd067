/*
 * Hands the selected carrier's code for turning off busy forwarding to the activity. It passes
 * along a flag that is true only when both the default dialer role and the CALL_PHONE permission
 * are granted at the moment of the tap.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import com.meldelia.data.voicemail.AiVoicemailCarrier

internal class DisableCarrierRoutingAction(
    private val activity: DialerActivity,
    private val defaultDialerRoleGranted: MutableState<Boolean>,
    private val callPhonePermissionGranted: MutableState<Boolean>,
  ) : (AiVoicemailCarrier) -> Unit {
  override fun invoke(carrier: AiVoicemailCarrier) {
    activity.openDialCode(
      carrier.buildDisableBusyForwardingCode(),
      defaultDialerRoleGranted.value && callPhonePermissionGranted.value,
    )
  }
}
