package com.meldelia

internal class DialerActivityOnCreate1_8_1_1(private val activity: DialerActivity) : () -> Unit {
      override fun invoke() {
        // Delegates straight to the activity; holds no state of its own.
        activity.reopenCallScreen()
      }
    }
