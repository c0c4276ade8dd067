package com.meldelia

import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreate_1_8_7_1(
private val reviewerUsername: MutableState<String>
) : (String) -> Unit {
override fun invoke(it: String) {
                                    // Stores each reviewer username edit exactly as typed, without
                                    // trimming.
                                    reviewerUsername.value = it
                                }
}
