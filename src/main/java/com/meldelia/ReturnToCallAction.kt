/*
 * Action that asks the activity to bring the call screen back.
 */
package com.meldelia

internal class ReturnToCallAction(private val activity: DialerActivity) : () -> Unit {
      override fun invoke() {
        activity.reopenCallScreen()
      }
    }
