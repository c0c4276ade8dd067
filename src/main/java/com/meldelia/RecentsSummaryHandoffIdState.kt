/*
 * Creates a new selected-handoff-id state on each call, starting with no id (null).
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object RecentsSummaryHandoffIdState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
