/*
 * Action that launches the runtime request for the CALL_PHONE permission through the caller's
 * launcher, which receives the granted result.
 */
package com.meldelia

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

internal class RequestCallPhonePermissionAction(
private val callPhonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : () -> Unit {
override fun invoke() {
                            callPhonePermissionLauncher.launch(Manifest.permission.CALL_PHONE)
                        }
}
