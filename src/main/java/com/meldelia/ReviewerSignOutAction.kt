/*
 * Sign-out action that calls signOutOfCallGuard with the fixed message "Signed out."
 */
package com.meldelia

internal class ReviewerSignOutAction(
private val signOutOfCallGuard: (String) -> Unit
) : () -> Unit {
override fun invoke() {
                                signOutOfCallGuard("Signed out.")
                            }
}
