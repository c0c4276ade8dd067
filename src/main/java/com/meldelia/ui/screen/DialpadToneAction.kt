/*
 * Binds one digit to the tone callback, giving a no-argument click handler.
 */
package com.meldelia.ui.screen

internal class DialpadToneAction(
    private val onDialpadTone: (Char) -> Unit,
    private val digit: Char
) : () -> Unit {
    override fun invoke() {
        onDialpadTone(digit)
    }
}
