/*
 * Click callback for one call history entry that passes its phone number to onCallRecent.
 */
package com.meldelia

import com.meldelia.data.screening.CallEvent

internal class RecentCallClick(
    private val onCallRecent: (String) -> Unit,
    private val event: CallEvent,
) : () -> Unit {
    override fun invoke(): Unit {
        onCallRecent(event.phoneNumber)
    }
}
