package com.meldelia

internal class DialerActivityOnCreate1_8_10_1(private val refreshLiveAccount: (Boolean) -> Unit) :
    () -> Unit {
  override fun invoke() {
    // Always passes true; the flag's meaning lives in refreshLiveAccount.
    refreshLiveAccount(true)
  }
}
