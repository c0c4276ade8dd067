package com.meldelia

internal class DialerActivityOnCreate1_8_17_1(
    private val generateIncomingCallBackground: () -> Any?,
  ) : () -> Unit {
  override fun invoke() {
    // The result is dropped so the action fits a () -> Unit slot.
    generateIncomingCallBackground()
  }
}
