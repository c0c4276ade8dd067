package com.meldelia.telecom

import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.Connection
import com.meldelia.CallGuardApplication
import com.meldelia.data.screening.CallDirection
import com.meldelia.data.screening.CallEvent

/**
 * The service telecom binds for the call-screening role. Every call is let through; with
 * auto-silence on, one whose number the network could not verify rings silently. Each screened
 * call is recorded, so the history shows the screening result once the call ends.
 */
class CallGuardScreeningService : CallScreeningService() {
    override fun onScreenCall(callDetails: Call.Details) {
        val container = (application as CallGuardApplication).container
        val isIncoming = callDetails.callDirection == Call.Details.DIRECTION_INCOMING
        // The network's verification result is reported from Android 11.
        val verificationFailed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            callDetails.callerNumberVerificationStatus == Connection.VERIFICATION_STATUS_FAILED
        val silence = isIncoming && verificationFailed && container.appPreferences.autoSilenceLikelySpam
        respondToCall(
            callDetails,
            CallResponse.Builder()
                .setDisallowCall(false)
                .setRejectCall(false)
                .setSilenceCall(silence)
                .setSkipCallLog(false)
                .setSkipNotification(false)
                .build(),
        )
        // Outgoing calls are recorded by the in-call service alone.
        if (!isIncoming) return
        container.callEventStore.record(
            CallEvent(
                id = callDetails.eventId(),
                phoneNumber = callDetails.phoneNumber(),
                contactName = callDetails.displayName(),
                direction = CallDirection.INCOMING,
                timestampMillis = callDetails.creationTimeMillis,
                spamLabel = if (verificationFailed) SPAM_LABEL_VERIFICATION_FAILED else null,
                silenced = silence,
            ),
        )
    }

    private companion object {
        const val SPAM_LABEL_VERIFICATION_FAILED = "verification_failed"
    }
}
