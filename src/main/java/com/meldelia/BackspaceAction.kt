/*
 * Removes the last character of the dialed number, so "555" becomes "55". An empty number is left
 * alone.
 */
package com.meldelia

import androidx.compose.runtime.MutableState

internal class BackspaceAction(
private val dialedNumber: MutableState<String>
) : () -> Unit {
override fun invoke() {
                    if (dialedNumber.value.isNotEmpty()) {
                        dialedNumber.value = dialedNumber.value.dropLast(1)
                    }
                }
}
