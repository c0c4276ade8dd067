/*
 * Holds the intent extra key that carries a summary handoff id to open.
 */
package com.meldelia

object DialerNavigationExtras {
    const val EXTRA_OPEN_SUMMARY_HANDOFF_ID = "com.meldelia.extra.OPEN_SUMMARY_HANDOFF_ID"
}
