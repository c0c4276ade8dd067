/*
 * Creates a Compose string state seeded with the constructor's number, and each call returns a
 * separate state.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class DialedNumberStateFactory(
    private val initialNumber: String,
) : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> = mutableStateOf(initialNumber)
}
