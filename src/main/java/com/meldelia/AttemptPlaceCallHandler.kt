/*
 * Places an outgoing call for a dialed number right away when Phone permission is held. Otherwise
 * it requests CALL_PHONE and leaves the number queued for the permission result handler.
 */
package com.meldelia

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class AttemptPlaceCallHandler(
    private val activity: DialerActivity,
    private val callPhonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingCallNumber: MutableState<String?>,
    private val callPhonePermissionGranted: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(rawNumber: String) {
        pendingCallNumber.value = rawNumber
        if (callPhonePermissionGranted.value) {
            activity.placeCall(rawNumber)
            // The queue is cleared after a direct call so a later permission result cannot dial
            // the same number again.
            pendingCallNumber.value = null
        } else {
            callPhonePermissionLauncher.launch(Manifest.permission.CALL_PHONE)
        }
    }
}
