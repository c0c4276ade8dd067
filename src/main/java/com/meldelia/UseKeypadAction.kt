package com.meldelia

import androidx.compose.runtime.MutableState

internal class UseKeypadAction(
private val dialedNumber: MutableState<String>,
private val selectedTab: MutableState<PhoneTab>
) : (String) -> Unit {
override fun invoke(number: String) {
                        // Replaces the dialed number instead of appending, then switches to the
                        // keypad.
                        dialedNumber.value = number
                        selectedTab.value = PhoneTab.KEYPAD
                    }
}
