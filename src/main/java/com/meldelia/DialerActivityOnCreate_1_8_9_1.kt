package com.meldelia

internal class DialerActivityOnCreate_1_8_9_1(
private val signOutOfCallGuard: (String) -> Unit
) : () -> Unit {
override fun invoke() {
                                // Always passes the fixed text "Signed out." to
                                // signOutOfCallGuard.
                                signOutOfCallGuard("Signed out.")
                            }
}
