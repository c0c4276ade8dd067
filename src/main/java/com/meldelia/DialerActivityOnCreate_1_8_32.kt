package com.meldelia

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

internal class DialerActivityOnCreate_1_8_32(
private val callPhonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : () -> Unit {
override fun invoke() {
                            // The grant or denial arrives as a Boolean in the launcher's callback.
                            callPhonePermissionLauncher.launch(Manifest.permission.CALL_PHONE)
                        }
}
