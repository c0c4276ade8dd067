package com.meldelia

import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreate_1_8_8_1(
private val reviewerPassword: MutableState<String>
) : (String) -> Unit {
override fun invoke(it: String) {
                                    // Stores each reviewer password edit exactly as typed, without
                                    // trimming.
                                    reviewerPassword.value = it
                                }
}
