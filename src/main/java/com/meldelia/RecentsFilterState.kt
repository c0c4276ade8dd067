/*
 * State factory, usable as a remember initializer, that starts the recent calls filter at ALL.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object RecentsFilterState : () -> MutableState<RecentCallFilter> {
    override fun invoke(): MutableState<RecentCallFilter> = mutableStateOf(RecentCallFilter.ALL)
}
