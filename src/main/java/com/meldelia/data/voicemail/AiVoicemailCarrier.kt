package com.meldelia.data.voicemail

/**
 * The carriers whose busy-forwarding codes the app knows. The ids are the ones the account's
 * voicemailRouting.supportedCarriers names.
 */
enum class AiVoicemailCarrier(
    val id: String,
    val displayName: String,
    private val enablePrefix: String,
    private val enableSuffix: String,
    private val disableCode: String,
) {
    // GSM networks take the standard MMI codes for call forwarding on busy (service code 67).
    ATT("att", "AT&T", "**67*", "#", "##67#"),
    TMOBILE("tmobile", "T-Mobile", "**67*", "#", "##67#"),
    // Verizon's network takes its own feature codes: *90 plus the 10-digit number, *900 to cancel.
    VERIZON("verizon", "Verizon", "*90", "", "*900"),
    ;

    /**
     * Spaces, dashes and brackets are dropped from the number; digits and a leading + stay, except
     * for Verizon, whose feature code takes no + or country code.
     */
    fun buildEnableBusyForwardingCode(targetNumber: String): String {
        val number = targetNumber.filter { it.isDigit() || it == '+' }
        return enablePrefix + (if (this == VERIZON) number.filter { it.isDigit() }.takeLast(10) else number) + enableSuffix
    }

    fun buildDisableBusyForwardingCode(): String = disableCode

    companion object {
        fun fromId(id: String?): AiVoicemailCarrier? = entries.firstOrNull { it.id == id }

        /**
         * Matches a SIM or network operator name such as "AT&T", "T-Mobile" or "Verizon Wireless":
         * letters and digits only, lowercased, must start with the carrier's id.
         */
        fun fromOperatorName(operatorName: String?): AiVoicemailCarrier? {
            val normalized = operatorName.orEmpty().lowercase().filter { it.isLetterOrDigit() }
            if (normalized.isEmpty()) return null
            return entries.firstOrNull { normalized.startsWith(it.id) }
        }
    }
}
