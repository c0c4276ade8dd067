package com.meldelia

import androidx.compose.runtime.MutableState

internal class DialerActivityOnCreate_1_8_35_1(
private val dialedNumber: MutableState<String>,
private val selectedTab: MutableState<PhoneTab>
) : (String) -> Unit {
override fun invoke(it: String) {
                        // Replaces the dialed number instead of appending, then switches to the
                        // keypad.
                        dialedNumber.value = it
                        selectedTab.value = PhoneTab.KEYPAD
                    }
}
