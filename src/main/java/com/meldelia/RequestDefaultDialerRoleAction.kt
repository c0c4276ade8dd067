/*
 * Action that asks the system to make this app the default dialer, sending RoleManager's request
 * intent through the caller's launcher.
 */
package com.meldelia

import android.app.role.RoleManager
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

internal class RequestDefaultDialerRoleAction(
private val activity: DialerActivity,
private val defaultDialerRoleLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) : () -> Unit {
override fun invoke() {
                    val roleManager = activity.getSystemService(RoleManager::class.java)
                    // If RoleManager is unavailable or returns no intent, nothing is launched.
                    roleManager?.createRequestRoleIntent(RoleManager.ROLE_DIALER)?.let(defaultDialerRoleLauncher::launch)
                }
}
