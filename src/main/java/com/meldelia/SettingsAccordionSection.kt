/*
 * Lists the sections of the settings accordion, each tagged with a lowercase string id.
 */
package com.meldelia

internal enum class SettingsAccordionSection(
    val id: String,
) {
    ACCOUNT("account"),
    CARRIER("carrier"),
    CHARACTERS("characters"),
    BACKGROUND("background"),
    PERMISSIONS("permissions"),
    BEHAVIOR("behavior"),
}
