/*
 * Action that requests the POST_NOTIFICATIONS permission through the caller's launcher.
 */
package com.meldelia

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher

internal class RequestNotificationsPermissionAction(
private val notificationsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : () -> Unit {
override fun invoke() {
                    // That permission exists only from API 33 (TIRAMISU), so on older devices the
                    // tap does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        notificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
}
