package com.meldelia

internal class DialerActivityOnCreate_1_8_37_1(
private val attemptPlaceCall: (String) -> Unit
) : (String) -> Unit {
override fun invoke(it: String) {
                            // Forwards the number unchanged; this class does no validation.
                            attemptPlaceCall(it)
                        }
}
