/*
 * Acts as a DisposableEffect body that sets or clears the window's keep-screen-on flag, depending
 * on whether incoming-call background generation is in progress. It clears the flag again on
 * dispose.
 */
package com.meldelia

import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class WindowFlagEffect(
    private val activity: DialerActivity,
    private val isIncomingCallBackgroundGenerationInProgress: MutableState<Boolean>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        // Keep the screen on while a background is being generated
        if (isIncomingCallBackgroundGenerationInProgress.value) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        return object : DisposableEffectResult {
            override fun dispose() {
                // When the effect restarts, this clear runs first, and invoke then re-adds the
                // flag if generation is still in progress.
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}
