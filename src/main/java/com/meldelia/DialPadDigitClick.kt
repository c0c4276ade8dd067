/*
 * Binds one dial pad key to a callback, sending that key's digit when invoked.
 */
package com.meldelia

internal class DialPadDigitClick(
    private val onDigit: (String) -> Unit,
    private val key: DialPadKey,
) : () -> Unit {
    override fun invoke(): Unit {
        onDigit(key.digit)
    }
}
