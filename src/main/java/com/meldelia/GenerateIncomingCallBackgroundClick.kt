/*
 * Wraps the generate-background callback as a click handler that calls it.
 */
package com.meldelia

internal class GenerateIncomingCallBackgroundClick(
    private val generateIncomingCallBackground: () -> Unit,
  ) : () -> Unit {
  override fun invoke() {
    generateIncomingCallBackground()
  }
}
