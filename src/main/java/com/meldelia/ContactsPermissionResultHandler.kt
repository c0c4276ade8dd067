/*
 * Copies the reported contacts permission result into shared Compose state as given.
 */
package com.meldelia

import androidx.compose.runtime.MutableState

internal class ContactsPermissionResultHandler(
    private val contactsPermissionGranted: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(granted: Boolean) {
        contactsPermissionGranted.value = granted
    }
}
