/*
 * Clears the custom incoming-call background on the server, then resets the local Compose state
 * and drops the background from the cached account snapshot. It skips the request with a status
 * message when there is neither a local nor a server background. On failure it reports the error
 * message, signing out first when the API answers 401.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import com.meldelia.data.auth.CallGuardAccountSnapshot
import com.meldelia.data.auth.CallGuardApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ClearIncomingCallBackgroundAction(
    private val authScope: CoroutineScope,
    private val incomingCallBackgroundPrompt: MutableState<String>,
    private val incomingCallBackgroundImagePath: MutableState<String?>,
    private val accountSnapshot: MutableState<CallGuardAccountSnapshot?>,
    private val incomingCallBackgroundStatusMessage: MutableState<String>,
    private val signOutOfCallGuard: (String?) -> Unit,
    private val app: CallGuardApplication,
    private val incomingCallBackgroundUpdatedAt: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A local background counts as present if either the prompt or the image path is
        // non-blank. A null path is treated as blank through orEmpty.
        val hasLocalBackground =
            incomingCallBackgroundPrompt.value.isNotBlank() ||
                incomingCallBackgroundImagePath.value.orEmpty().isNotBlank()
        val hasServerBackground = accountSnapshot.value?.incomingCallBackground != null
        if (!hasLocalBackground && !hasServerBackground) {
            incomingCallBackgroundStatusMessage.value = "There isn't a custom app wallpaper to clear."
            return
        }
        authScope.launch {
            try {
                // Only the repository call runs on the IO dispatcher. The state updates after it
                // run back in authScope's context.
                withContext(Dispatchers.IO) {
                    app.container.incomingCallBackgroundRepository.clear()
                }
                incomingCallBackgroundPrompt.value = ""
                incomingCallBackgroundUpdatedAt.value = ""
                incomingCallBackgroundImagePath.value = ""
                incomingCallBackgroundStatusMessage.value = "App wallpaper cleared."
                // copy keeps the rest of the snapshot unchanged, and a null snapshot stays null.
                accountSnapshot.value = accountSnapshot.value?.copy(incomingCallBackground = null)
            } catch (error: Exception) {
                // A 401 signs out but still falls through, so the status message is then
                // overwritten with the exception's message.
                if (error is CallGuardApiException && error.statusCode == 401) {
                    signOutOfCallGuard("Your CallGuard session expired. Sign in again.")
                }
                incomingCallBackgroundStatusMessage.value =
                    error.message ?: "Unable to clear the app wallpaper right now."
            }
        }
    }
}
