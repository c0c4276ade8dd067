/*
 * Lists the phone screen's four tabs, each paired with its display label.
 */
package com.meldelia

enum class PhoneTab(
    val label: String,
) {
    KEYPAD("Keypad"),
    CONTACTS("Contacts"),
    RECENTS("Recents"),
    SETTINGS("Settings"),
}
