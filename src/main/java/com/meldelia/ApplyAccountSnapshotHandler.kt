/*
 * Applies a freshly fetched account snapshot everywhere the app keeps account state. It pushes the
 * user and credit balance into the repositories and refreshes AI availability in the call manager.
 * It then copies the same values into the Compose state holders that the UI reads. When the
 * snapshot carries an incoming-call background, that background is adopted into both Compose state
 * and app preferences only if it is not older than the locally stored one.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import com.meldelia.data.auth.CallGuardAccountSnapshot
import com.meldelia.telecom.ActiveCallManager

internal class ApplyAccountSnapshotHandler(
    private val app: CallGuardApplication,
    private val signedInEmail: MutableState<String?>,
    private val liveCredits: MutableState<Int>,
    private val accountSnapshot: MutableState<CallGuardAccountSnapshot?>,
    private val accountStatusMessage: MutableState<String?>,
    private val incomingCallBackgroundPrompt: MutableState<String>,
    private val incomingCallBackgroundUpdatedAt: MutableState<String>,
    private val incomingCallBackgroundImagePath: MutableState<String?>,
) : (CallGuardAccountSnapshot, String?) -> Unit {
    override fun invoke(snapshot: CallGuardAccountSnapshot, statusMessage: String?) {
        app.container.authRepository.updateUser(snapshot.user)
        app.container.creditRepository.setCredits(snapshot.creditBalance)
        ActiveCallManager.refreshAiAvailability(
            true,
            snapshot.creditBalance,
        )
        signedInEmail.value = snapshot.user.email
        liveCredits.value = snapshot.creditBalance
        accountSnapshot.value = snapshot
        accountStatusMessage.value = statusMessage
        // A null background in the snapshot leaves the local background state and the preferences
        // untouched.
        snapshot.incomingCallBackground?.let { serverBackground ->
            val localUpdatedAt = app.container.appPreferences.incomingCallBackgroundUpdatedAt
            // The server background wins when there is no local one or it is at least as recent.
            val usesServerBackground =
                localUpdatedAt.isBlank() ||
                    serverBackground.updatedAt.compareTo(localUpdatedAt) >= 0
            // Timestamps are compared as plain strings, character by character. A server value
            // equal to the local one still passes and is re-applied.
            if (usesServerBackground) {
                incomingCallBackgroundPrompt.value = serverBackground.prompt
                incomingCallBackgroundUpdatedAt.value = serverBackground.updatedAt
                // The image path is reloaded from preferences rather than from the snapshot,
                // because only the prompt and timestamp are taken from the server background.
                incomingCallBackgroundImagePath.value =
                    app.container.appPreferences.incomingCallBackgroundImagePath
                app.container.appPreferences.incomingCallBackgroundPrompt =
                    serverBackground.prompt
                app.container.appPreferences.incomingCallBackgroundUpdatedAt =
                    serverBackground.updatedAt
            }
        }
    }
}
