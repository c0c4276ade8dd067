/*
 * Factory that returns a new mutable string state preset to a fixed default reviewer username each
 * time it is called.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ReviewerUsernameState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("demo-reviewer")
}
