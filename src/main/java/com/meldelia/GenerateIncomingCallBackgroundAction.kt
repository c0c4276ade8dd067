/*
 * Starts one app wallpaper generation from a no-argument callback that works on screen state
 * passed in as MutableState holders. Invoking it checks sign-in, credits, prompt and a running
 * flag, then launches a coroutine in authScope. That coroutine flags the run in state and app
 * preferences, starts a foreground service and sends the request on the IO dispatcher. Success
 * writes the returned metadata and credit count back everywhere the balance is kept; failure sets
 * a status message. Both paths stop the service and clear the flags.
 */
package com.meldelia

import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.meldelia.data.auth.CallGuardAccountSnapshot
import com.meldelia.data.auth.CallGuardApiException
import com.meldelia.telecom.ActiveCallManager
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements () -> Unit so an instance can be passed wherever a plain callback is expected.
 */
internal class GenerateIncomingCallBackgroundAction(
    private val authScope: CoroutineScope,
    private val incomingCallBackgroundPrompt: MutableState<String>,
    private val signedInEmail: MutableState<String?>,
    private val statusMessage: MutableState<String>,
    private val liveCredits: MutableState<Int>,
    private val isIncomingCallBackgroundGenerationInProgress: MutableState<Boolean>,
    private val app: CallGuardApplication,
    private val refreshLiveAccount: (showMessage: Boolean) -> Unit,
    private val activity: DialerActivity,
    private val signOutOfCallGuard: (message: String?) -> Unit,
    private val incomingCallBackgroundUpdatedAt: MutableState<String>,
    private val incomingCallBackgroundImagePath: MutableState<String?>,
    private val accountSnapshot: MutableState<CallGuardAccountSnapshot?>,
) : () -> Unit {
    override fun invoke() {
                        // The trimmed text is both validated and sent, so whitespace-only input is
                        // rejected below.
                        val prompt = incomingCallBackgroundPrompt.value.trim()
                        // Guards stop at the first failure, so only one message shows; a
                        // signed-out user with zero credits sees only the sign-in message.
                        if (signedInEmail.value.isNullOrBlank()) {
                            statusMessage.value = "Sign in to use App Wallpaper."
                            return
                        }
                        if (liveCredits.value < 1) {
                            statusMessage.value = "You need at least 1 credit to generate an app wallpaper."
                            return
                        }
                        if (prompt.isBlank()) {
                            statusMessage.value = "Describe the app wallpaper first."
                            return
                        }
                        // The flag is set inside the launched coroutine and cleared in its finally
                        // block, so this rejects a tap while an earlier run is still active.
                        if (isIncomingCallBackgroundGenerationInProgress.value) {
                            statusMessage.value = "App wallpaper generation is already running."
                            return
                        }
                        authScope.launch {
                            isIncomingCallBackgroundGenerationInProgress.value = true
                            app.container.appPreferences.incomingCallBackgroundGenerationInProgress = true
                            statusMessage.value = "Generating app wallpaper…"
                            // A failed service start is only logged, and generation still goes
                            // ahead.
                            runCatching {
                                IncomingCallBackgroundGenerationForegroundService.start(activity)
                            }.onFailure { error ->
                                Log.w("DialerActivity", "Unable to start wallpaper generation foreground service", error)
                            }
                            try {
                                // The request runs on Dispatchers.IO, and the state updates after
                                // it run back in authScope's context.
                                val result = withContext(Dispatchers.IO) {
                                    generateIncomingCallBackgroundResult(app, prompt)
                                }
                                // Without a server count, assume one credit was spent and refresh the account below.
                                val resolvedCredits = result.remainingCredits
                                    ?: maxOf(0, liveCredits.value - 1)
                                // The prompt state takes the server's stored prompt from the
                                // metadata, not the text that was sent.
                                incomingCallBackgroundPrompt.value = result.metadata.prompt
                                incomingCallBackgroundUpdatedAt.value = result.metadata.updatedAt
                                incomingCallBackgroundImagePath.value = result.imagePath
                                // One resolved value feeds the repository, call manager, live
                                // state and snapshot; with no server count, 3 live credits gives
                                // 2, and 0 gives 0 rather than -1.
                                app.container.creditRepository.setCredits(resolvedCredits)
                                ActiveCallManager.refreshAiAvailability(
                                    showWarning = true,
                                    remainingCredits = resolvedCredits,
                                )
                                liveCredits.value = resolvedCredits
                                statusMessage.value = result.message
                                // With no cached snapshot this stays null; otherwise the copy
                                // changes only the balance and wallpaper metadata.
                                accountSnapshot.value = accountSnapshot.value?.copy(
                                    creditBalance = resolvedCredits,
                                    incomingCallBackground = result.metadata,
                                )
                                // The account is refreshed only when the balance above was
                                // estimated.
                                if (result.remainingCredits == null) {
                                    // false means a failed refresh shows no message.
                                    refreshLiveAccount(false)
                                }
                                Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show()
                            } catch (error: Exception) {
                                // On a 401 the user is signed out, and the status message below is
                                // still set from the error.
                                if (error is CallGuardApiException && error.statusCode == 401) {
                                    signOutOfCallGuard("Your CallGuard session expired. Sign in again.")
                                }
                                statusMessage.value = if (error is UnknownHostException) {
                                    "CallGuard lost network access while generating the app wallpaper. Keep the app open and try again."
                                } else {
                                    error.message ?: "Unable to generate that app wallpaper right now."
                                }
                            } finally {
                                // Runs after success or failure, so a failed request cannot leave
                                // the in-progress flags blocking later attempts.
                                IncomingCallBackgroundGenerationForegroundService.stop(activity)
                                app.container.appPreferences.incomingCallBackgroundGenerationInProgress = false
                                isIncomingCallBackgroundGenerationInProgress.value = false
                            }
                        }
                    }

}
