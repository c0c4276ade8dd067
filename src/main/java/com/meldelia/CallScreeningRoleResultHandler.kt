/*
 * When the call-screening role request returns, this re-checks whether the role is actually held
 * instead of reading the result code, and stores that in Compose state.
 */
package com.meldelia

import android.app.role.RoleManager
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class CallScreeningRoleResultHandler(
    private val activity: DialerActivity,
    private val callScreeningRoleGranted: MutableState<Boolean>,
) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        callScreeningRoleGranted.value = activity.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    }
}
