/*
 * Supplies a new Compose string state starting empty on each call.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ContactQueryState : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
