/*
 * Requests a toggle of the carrier settings section through the supplied callback.
 */
package com.meldelia

internal fun ToggleCarrierSection(toggleSection: (SettingsAccordionSection) -> Unit) {
    toggleSection(SettingsAccordionSection.CARRIER)
}
