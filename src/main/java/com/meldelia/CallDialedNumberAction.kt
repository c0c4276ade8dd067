/*
 * Places a call to the dialed number as it stands at tap time, not as it stood when this object
 * was built.
 */
package com.meldelia

import androidx.compose.runtime.MutableState

internal class CallDialedNumberAction(
private val attemptPlaceCall: (String) -> Unit,
private val dialedNumber: MutableState<String>
) : () -> Unit {
override fun invoke() {
                        attemptPlaceCall(dialedNumber.value)
                    }
}
