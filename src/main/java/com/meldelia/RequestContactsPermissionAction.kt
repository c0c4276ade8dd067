/*
 * Action that launches the runtime request for READ_CONTACTS through the caller's launcher, which
 * receives the granted result.
 */
package com.meldelia

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

internal class RequestContactsPermissionAction(
private val contactsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : () -> Unit {
override fun invoke() {
                    contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
                }
}
