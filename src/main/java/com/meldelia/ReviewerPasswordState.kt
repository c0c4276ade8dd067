/*
 * Factory that returns a new mutable string state preset to a fixed literal password each time it
 * is called.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ReviewerPasswordState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("REVIEWER_PASSWORD")
}
