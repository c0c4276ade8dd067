/*
 * Factory returning a fresh state holder on each call, with the recents tab starting at CALLS.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object RecentsSectionState : () -> MutableState<RecentSectionTab> {
    override fun invoke(): MutableState<RecentSectionTab> = mutableStateOf(RecentSectionTab.CALLS)
}
