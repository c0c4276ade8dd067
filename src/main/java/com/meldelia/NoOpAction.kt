package com.meldelia

/**
 * Shared no-op callback; as an object, every use is one instance.
 */
internal object NoOpAction : () -> Unit {
  override fun invoke() {
    // Intentionally does nothing.
  }
}
