/*
 * Wraps the clear-background callback as a click handler that calls it unchanged.
 */
package com.meldelia

internal class ClearIncomingCallBackgroundClick(
    private val clearIncomingCallBackground: () -> Unit,
  ) : () -> Unit {
  override fun invoke() {
    clearIncomingCallBackground()
  }
}
