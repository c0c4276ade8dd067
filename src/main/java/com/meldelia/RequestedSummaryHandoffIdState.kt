/*
 * Supplies a factory that wraps the handoff id passed at construction in a new Compose mutable
 * state on each call.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class RequestedSummaryHandoffIdState(private val requestedSummaryHandoffId: String) : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf(requestedSummaryHandoffId)
}
