/*
 * Applies the user's answer from the setup result dialog. It closes the dialog, records whether
 * the carrier is verified, reopens or closes the setup flow and chooser to match, picks a status
 * message, and saves the verified flag to preferences.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import com.meldelia.data.voicemail.AiVoicemailCarrier

internal class ConfirmAiVoicemailSetupResultAction(
private val app: CallGuardApplication,
private val showAiVoicemailSetupResultDialog: MutableState<Boolean>,
private val aiVoicemailCarrierVerified: MutableState<Boolean>,
private val isAiVoicemailSetupFlowOpen: MutableState<Boolean>,
private val showAiVoicemailCarrierChooser: MutableState<Boolean>,
private val selectedAiVoicemailCarrierId: MutableState<String?>,
private val aiVoicemailSetupStatusMessage: MutableState<String?>
) : (Boolean) -> Unit {
override fun invoke(verified: Boolean) {
                    showAiVoicemailSetupResultDialog.value = false
                    aiVoicemailCarrierVerified.value = verified
                    // A failed check keeps the setup flow open, with the chooser, so the user can
                    // choose a carrier again.
                    isAiVoicemailSetupFlowOpen.value = !verified
                    showAiVoicemailCarrierChooser.value = !verified
                    aiVoicemailSetupStatusMessage.value =
                        if (verified) {
                            // On success, the message uses the selected carrier's displayName. If
                            // fromId yields no carrier for the stored id, including a null id, the
                            // generic completion text is shown instead.
                            AiVoicemailCarrier
                                .fromId(selectedAiVoicemailCarrierId.value)
                                ?.let { carrier ->
                                    "${carrier.displayName} is set up for Ignore with AI."
                                } ?: "Carrier setup complete."
                        } else {
                            "That setup didn't look right. Choose a carrier and try again."
                        }
                    // This method stores only the verified flag. The open flow, the chooser and
                    // the message are not saved here.
                    app.container.appPreferences.aiVoicemailCarrierVerified = verified
                }
}
