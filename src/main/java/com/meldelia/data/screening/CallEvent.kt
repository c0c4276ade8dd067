package com.meldelia.data.screening

/**
 * One call as the app recorded it. The id is built from the number and the call's creation time,
 * so the screening service and the in-call service describe the same call with the same id.
 */
data class CallEvent(
    val id: String,
    val phoneNumber: String,
    val contactName: String?,
    val direction: CallDirection,
    val timestampMillis: Long,
    val durationSeconds: Long = 0,
    // Set by call screening, e.g. "verification_failed" when the network could not verify the caller.
    val spamLabel: String? = null,
    val silenced: Boolean = false,
) {
    val isMissed: Boolean get() = direction == CallDirection.MISSED

    companion object {
        /** Shown where a withheld number would be; the stored number stays empty. */
        const val WITHHELD_NUMBER_LABEL = "Private number"

        fun idFor(phoneNumber: String, creationTimeMillis: Long): String = "$phoneNumber@$creationTimeMillis"
    }
}

enum class CallDirection {
    INCOMING,
    OUTGOING,
    MISSED,
}
