/*
 * Loads the dialer's starting state into the given Compose states: the stored AI settings, held
 * roles, granted permissions, signed-in email and stored credits. A signed-in user then gets a
 * silent account refresh and a summaries refresh. For a signed-out user, credits are zeroed in
 * both the repository and the state, and summaries are cleared.
 */
package com.meldelia

import android.app.role.RoleManager
import androidx.compose.runtime.MutableState
import com.meldelia.data.handoff.AiCallSummaryRecord

internal suspend fun DialerActivity.refreshInitialState(
    app: CallGuardApplication,
    syncIncomingCallBackgroundStateFromPrefs: () -> Unit,
    refreshLiveAccount: (showMessage: Boolean) -> Unit,
    refreshRecentSummaries: () -> Unit,
    aiAssistEnabled: MutableState<Boolean>,
    selectedAiCharacterId: MutableState<String>,
    defaultDialerRoleGranted: MutableState<Boolean>,
    callScreeningRoleGranted: MutableState<Boolean>,
    notificationsPermissionGranted: MutableState<Boolean>,
    callPhonePermissionGranted: MutableState<Boolean>,
    signedInEmail: MutableState<String?>,
    liveCredits: MutableState<Int>,
    recentSummaries: MutableState<List<AiCallSummaryRecord>>,
) {
    aiAssistEnabled.value = app.container.appPreferences.aiAssistEnabled
    selectedAiCharacterId.value = app.container.appPreferences.selectedAiCharacterId
    syncIncomingCallBackgroundStateFromPrefs()
    defaultDialerRoleGranted.value = isRoleHeld(RoleManager.ROLE_DIALER)
    callScreeningRoleGranted.value = isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    notificationsPermissionGranted.value = isNotificationPermissionGranted()
    callPhonePermissionGranted.value = hasCallPhonePermission()
    val currentUser = app.container.authRepository.currentUser
    signedInEmail.value = currentUser?.email
    // Shows the stored credit count straight away. The branch below keeps it for a signed-in user
    // or overwrites it with 0.
    liveCredits.value = app.container.creditRepository.getCredits()
    if (app.container.authRepository.isSignedIn) {
        // false means a failed refresh shows no message.
        refreshLiveAccount(false)
        refreshRecentSummaries()
    } else {
        // Sets both the repository and the state to 0 so the stored count and the screen agree.
        app.container.creditRepository.setCredits(0)
        liveCredits.value = 0
        recentSummaries.value = emptyList()
    }
}
