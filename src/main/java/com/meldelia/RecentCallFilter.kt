/*
 * Lists the filter choices for the recent calls list, with their display labels.
 */
package com.meldelia

internal enum class RecentCallFilter(val label: String) {
    ALL("All"),
    MISSED("Missed")
}
