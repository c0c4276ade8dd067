/*
 * Handles the CALL_PHONE permission result by recording the grant and consuming any number queued
 * by a call attempt. It then places that call, or shows a long toast when permission is denied.
 */
package com.meldelia

import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class CallPhonePermissionResultHandler(
    private val activity: DialerActivity,
    private val callPhonePermissionGranted: MutableState<Boolean>,
    private val pendingCallNumber: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        callPhonePermissionGranted.value = granted

        val queuedNumber = pendingCallNumber.value
        // The queue is emptied before branching, so each queued number is tried at most once. A
        // grant with a blank or missing number does nothing further.
        pendingCallNumber.value = null

        if (granted && !queuedNumber.isNullOrBlank()) {
            activity.placeCall(queuedNumber)
        } else if (!granted) {
            Toast.makeText(
                activity,
                "CallGuard needs Phone permission to place calls directly.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
