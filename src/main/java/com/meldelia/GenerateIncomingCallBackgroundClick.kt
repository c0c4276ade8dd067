package com.meldelia

internal class GenerateIncomingCallBackgroundClick(
    private val generateIncomingCallBackground: () -> Any?,
  ) : () -> Unit {
  override fun invoke() {
    // The result is dropped so the action fits a () -> Unit slot.
    generateIncomingCallBackground()
  }
}
