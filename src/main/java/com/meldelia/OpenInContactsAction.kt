/*
 * Sends the user to the system contacts app through the activity.
 */
package com.meldelia

internal class OpenInContactsAction(
private val activity: DialerActivity
) : () -> Unit {
override fun invoke() {
                        activity.openSystemContacts()
                    }
}
