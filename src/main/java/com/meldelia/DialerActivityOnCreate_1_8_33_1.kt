package com.meldelia

import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreate_1_8_33_1(
private val contactQuery: MutableState<String>
) : (String) -> Unit {
override fun invoke(it: String) {
                            // Stores each edit of the contact search text exactly as typed.
                            contactQuery.value = it
                        }
}
