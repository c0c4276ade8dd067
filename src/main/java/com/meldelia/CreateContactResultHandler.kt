/*
 * Runs when the contact editor returns. It ignores the result's code and data, clears the
 * launching flag and reads contacts permission again from the repository.
 */
package com.meldelia

import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class CreateContactResultHandler(
    private val app: CallGuardApplication,
    private val isLaunchingContactEditor: MutableState<Boolean>,
    private val contactsPermissionGranted: MutableState<Boolean>,
) : Function1<ActivityResult, Unit> {
    override fun invoke(result: ActivityResult) {
        // Cleared whether the editor saved or was cancelled.
        isLaunchingContactEditor.value = false
        contactsPermissionGranted.value = app.container.contactsRepository.hasPermission()
    }
}
