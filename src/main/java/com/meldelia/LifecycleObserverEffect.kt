/*
 * Acts as a DisposableEffect body that calls the prefs-to-state sync each time the lifecycle owner
 * resumes. Invoking it registers an observer, and disposing the effect removes that same observer.
 */
package com.meldelia

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val syncIncomingCallBackgroundStateFromPrefs: () -> Unit,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                syncIncomingCallBackgroundStateFromPrefs()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        return object : DisposableEffectResult {
            override fun dispose() {
                // Removes the exact instance added above, so the observer does not outlive the
                // effect.
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }
    }
}
