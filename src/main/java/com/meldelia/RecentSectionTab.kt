/*
 * Lists the two sections of the recents view, each with its label.
 */
package com.meldelia

internal enum class RecentSectionTab(val label: String) {
    CALLS("Calls"),
    SUMMARIES("Summaries")
}
