package com.meldelia

internal class DialerActivityOnCreate1_8_18_1(
    private val clearIncomingCallBackground: () -> Any?,
  ) : () -> Unit {
  override fun invoke() {
    // The result is ignored, so the clear action fits a no-result callback.
    clearIncomingCallBackground()
  }
}
