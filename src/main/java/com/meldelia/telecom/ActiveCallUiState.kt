package com.meldelia.telecom

import android.telecom.CallAudioState

/**
 * What the call screen and the dialer show about the current call. The defaults describe no call.
 */
data class ActiveCallUiState(
    val isVisible: Boolean = false,
    val phoneNumber: String = "",
    val contactName: String? = null,
    val stateLabel: String = "",
    val isRinging: Boolean = false,
    val currentAudioRoute: Int = CallAudioState.ROUTE_EARPIECE,
    val canUseBluetooth: Boolean = false,
    val canDisconnect: Boolean = false,
    val isOnHold: Boolean = false,
    val showMergeButton: Boolean = false,
    val canMergeCalls: Boolean = false,
    val canAddCall: Boolean = false,
    val isMuted: Boolean = false,
    val canToggleMute: Boolean = false,
    val isSpeakerOn: Boolean = false,
    val canUseSpeaker: Boolean = false,
    val isVideoCall: Boolean = false,
    val canVideoCall: Boolean = false,
    val canHold: Boolean = false,
    val aiRemainingCredits: Int = 0,
    val isAiAvailable: Boolean = false,
    val showLowCreditWarning: Boolean = false,
    // True while a handoff request is on its way to the server.
    val isAiHandoffPending: Boolean = false,
    // The server's status of this call's handoff; null until one was created.
    val aiHandoffStatus: String? = null,
    // What the last handoff attempt said, success or failure.
    val aiHandoffMessage: String? = null,
)
