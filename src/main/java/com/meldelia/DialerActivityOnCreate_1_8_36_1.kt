package com.meldelia

internal class DialerActivityOnCreate_1_8_36_1(
private val activity: DialerActivity
) : () -> Unit {
override fun invoke() {
                        // Delegates to the activity's openSystemContacts; no UI state changes
                        // here.
                        activity.openSystemContacts()
                    }
}
