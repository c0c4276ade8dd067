/*
 * Appends a pressed key's text to the dialed number. For example, "55" plus "5" gives "555".
 */
package com.meldelia

import androidx.compose.runtime.MutableState

internal class AppendDigitAction(private val dialedNumber: MutableState<String>) :
    (String) -> Unit {
  override fun invoke(digit: String) {
    dialedNumber.value = dialedNumber.value + digit
  }
}
