/*
 * Calls a number picked from the recents list by passing it on unchanged.
 */
package com.meldelia

internal class OpenRecentNumberAction(
private val attemptPlaceCall: (String) -> Unit
) : (String) -> Unit {
override fun invoke(number: String) {
                            attemptPlaceCall(number)
                        }
}
