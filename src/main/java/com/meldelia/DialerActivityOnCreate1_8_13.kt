package com.meldelia

/**
 * Shared no-op callback; as an object, every use is one instance.
 */
internal object DialerActivityOnCreate1_8_13 : () -> Unit {
  override fun invoke() {
    // Intentionally does nothing.
  }
}
