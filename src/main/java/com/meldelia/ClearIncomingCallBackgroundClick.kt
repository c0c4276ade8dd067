package com.meldelia

internal class ClearIncomingCallBackgroundClick(
    private val clearIncomingCallBackground: () -> Any?,
  ) : () -> Unit {
  override fun invoke() {
    // The result is ignored, so the clear action fits a no-result callback.
    clearIncomingCallBackground()
  }
}
