/*
 * Button action that calls refreshLiveAccount with true on every tap.
 */
package com.meldelia

internal class RefreshAccountAction(private val refreshLiveAccount: (Boolean) -> Unit) :
    () -> Unit {
  override fun invoke() {
    refreshLiveAccount(true)
  }
}
