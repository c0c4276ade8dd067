/*
 * Runs after the default-dialer role request and asks the activity whether the dialer role is now
 * held.
 */
package com.meldelia

import android.app.role.RoleManager
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class DefaultDialerRoleResultHandler(
    private val activity: DialerActivity,
    private val defaultDialerRoleGranted: MutableState<Boolean>,
) : Function1<ActivityResult, Unit> {
    override fun invoke(result: ActivityResult) {
        // The result code is not used, so a cancelled request still records the role's actual
        // state.
        defaultDialerRoleGranted.value = activity.isRoleHeld(RoleManager.ROLE_DIALER)
    }
}
