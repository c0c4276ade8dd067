/*
 * Connects the dialer's state holders and callbacks to the PhoneAppScreen composable. On each
 * composition it reads every state's current value into a local, derives flags such as whether
 * portal links exist, and builds the event lambdas and action objects. All of these are then
 * passed as one flat argument list. Values flow down to the screen, while the lambdas carry user
 * actions back up: they write the same MutableState objects, save to app preferences, or call into
 * the activity and the result launchers. The adapter keeps no state of its own; every holder comes
 * in through the constructor.
 */
package com.meldelia

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.meldelia.data.auth.CallGuardAccountSnapshot
import com.meldelia.data.character.CallGuardAiCharacter
import com.meldelia.data.character.CallGuardAiCharacters
import com.meldelia.data.contacts.ContactsRepository
import com.meldelia.data.handoff.AiCallSummaryRecord
import com.meldelia.data.screening.CallEvent
import com.meldelia.data.voicemail.AiVoicemailCarrier
import com.meldelia.telecom.ActiveCallUiState

/**
 * Every MutableState and callback is created by the caller and shared with it. unseenRecentCount
 * and requestedSummaryOpenToken are plain Int values, so a change to them only reaches the screen
 * once a new adapter is constructed.
 */
internal class PhoneAppScreenAdapter(
    private val handleTabSelection: (PhoneTab) -> Unit,
    private val activity: DialerActivity,
    private val dialedNumber: MutableState<String>,
    private val attemptPlaceCall: (String) -> Unit,
    private val reviewerUsername: MutableState<String>,
    private val reviewerPassword: MutableState<String>,
    private val signInWithReviewerCredentials: () -> Unit,
    private val signOutOfCallGuard: (String) -> Unit,
    private val refreshLiveAccount: (Boolean) -> Unit,
    private val generateIncomingCallBackground: () -> Unit,
    private val clearIncomingCallBackground: () -> Unit,
    private val startAiVoicemailCarrierDetectionFlow: (Boolean) -> Unit,
    private val completeAiVoicemailCarrierSetup: (AiVoicemailCarrier) -> Unit,
    private val isAiVoicemailSetupFlowOpen: MutableState<Boolean>,
    private val showAiVoicemailCarrierChooser: MutableState<Boolean>,
    private val aiVoicemailSetupStatusMessage: MutableState<String?>,
    private val showAiVoicemailSetupResultDialog: MutableState<Boolean>,
    private val contactQuery: MutableState<String>,
    private val selectedTab: MutableState<PhoneTab>,
    private val unseenRecentCount: Int,
    private val refreshRecentSummaries: () -> Unit,
    private val startAiCallbackFromSummary: (AiCallSummaryRecord) -> Unit,
    private val requestedSummaryOpenToken: Int,
    private val activeCallState: State<ActiveCallUiState>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController,
    private val createContactLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val isLaunchingContactEditor: MutableState<Boolean>,
    private val defaultDialerRoleGranted: MutableState<Boolean>,
    private val callScreeningRoleGranted: MutableState<Boolean>,
    private val contactsPermissionGranted: MutableState<Boolean>,
    private val notificationsPermissionGranted: MutableState<Boolean>,
    private val callPhonePermissionGranted: MutableState<Boolean>,
    private val aiAssistEnabled: MutableState<Boolean>,
    private val selectedAiCharacterId: MutableState<String>,
    private val incomingCallBackgroundPrompt: MutableState<String>,
    private val incomingCallBackgroundUpdatedAt: MutableState<String>,
    private val incomingCallBackgroundImagePath: MutableState<String?>,
    private val isIncomingCallBackgroundGenerationInProgress: MutableState<Boolean>,
    private val incomingCallBackgroundStatusMessage: MutableState<String>,
    private val signedInEmail: MutableState<String?>,
    private val liveCredits: MutableState<Int>,
    private val isAccountSyncInProgress: MutableState<Boolean>,
    private val accountStatusMessage: MutableState<String?>,
    private val accountSnapshot: MutableState<CallGuardAccountSnapshot?>,
    private val selectedAiVoicemailCarrierId: MutableState<String?>,
    private val aiVoicemailCarrierVerified: MutableState<Boolean>,
    private val isDetectingAiVoicemailCarrier: MutableState<Boolean>,
    private val detectedAiVoicemailCarrierId: MutableState<String?>,
    private val googleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val googleSignInClient: GoogleSignInClient,
    private val app: CallGuardApplication,
    private val defaultDialerRoleLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val callScreeningRoleLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val contactsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val notificationsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val callPhonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val contacts: MutableState<List<ContactsRepository.PhoneContact>>,
    private val contactsLoading: MutableState<Boolean>,
    private val recentEvents: State<List<CallEvent>>,
    private val recentSummaries: MutableState<List<AiCallSummaryRecord>>,
    private val summariesLoading: MutableState<Boolean>,
    private val summariesStatusMessage: MutableState<String?>,
    private val activeSummaryActionHandoffId: MutableState<String?>,
    private val requestedSummaryHandoffIdForRecents: MutableState<String?>,
) {
    // State values are read inside composition, so Compose re-runs this call when any of them
    // changes. The lambdas instead read .value when they are invoked, so they act on the latest
    // state rather than on the snapshot taken here.
    @Composable
    operator fun invoke() {
            val selectedTabValue = selectedTab.value
            // Only the visibility of the active call UI is passed on; the screen receives it as
            // isCallActive together with a ReturnToCallAction.
            val callActiveValue = activeCallState.value.isVisible
            // Back leaves by finishing the activity, not by switching tabs.
            val onBackValue = {
                activity.finish()
            }
            val dialedNumberValue = dialedNumber.value
            // Appends from the live state at tap time rather than from dialedNumberValue. With
            // "20" shown, tapping 1 gives "201", and two quick taps both land.
            val onDialValue = { digit: String ->
                dialedNumber.value = "${dialedNumber.value}$digit"
            }
            // dropLast(1) on an empty string returns an empty string, so no emptiness check is
            // needed here. "201" becomes "20".
            val onBackspaceValue = {
                dialedNumber.value = dialedNumber.value.dropLast(1)
            }
            // Calls whatever number is in the state at the moment of the tap.
            val onCallValue = {
                attemptPlaceCall(dialedNumber.value)
            }
            val onAddContactValue: () -> Unit = {
                focusManager.clearFocus(force = true)
                keyboardController.hide()
                ContactsRepository(activity)
                    .buildCreateContactIntent(
                        initialPhoneNumber = dialedNumber.value,
                    )
                    ?.let { intent ->
                        isLaunchingContactEditor.value = true
                        createContactLauncher.launch(intent)
                    }
            }
            // The grant flags are snapshotted here for display only. The role, retry and
            // carrier-routing actions below read the live states again when used.
            val defaultDialerRoleGrantedValue = defaultDialerRoleGranted.value
            val callScreeningRoleGrantedValue = callScreeningRoleGranted.value
            val contactsPermissionGrantedValue = contactsPermissionGranted.value
            val notificationsPermissionGrantedValue = notificationsPermissionGranted.value
            val callPhonePermissionGrantedValue = callPhonePermissionGranted.value
            val aiAssistEnabledValue = aiAssistEnabled.value
            // The stored character id is resolved against CallGuardAiCharacters on every
            // composition, and the full list is passed as the choices.
            val aiCharacterValue = CallGuardAiCharacters.findById(selectedAiCharacterId.value)
            val aiCharacterOptionsValue = CallGuardAiCharacters.all
            val incomingCallBackgroundPromptValue = incomingCallBackgroundPrompt.value
            val incomingCallBackgroundUpdatedAtValue = incomingCallBackgroundUpdatedAt.value
            val incomingCallBackgroundImagePathValue = incomingCallBackgroundImagePath.value
            val incomingCallBackgroundGenerationInProgressValue =
                isIncomingCallBackgroundGenerationInProgress.value
            val incomingCallBackgroundStatusMessageValue = incomingCallBackgroundStatusMessage.value
            val signedInEmailValue = signedInEmail.value
            val reviewerUsernameValue = reviewerUsername.value
            val reviewerPasswordValue = reviewerPassword.value
            val liveCreditsValue = liveCredits.value
            val isAccountSyncInProgressValue = isAccountSyncInProgress.value
            val accountStatusMessageValue = accountStatusMessage.value
            val accountSnapshotValue = accountSnapshot.value
            // This is true only when a snapshot with a non-blank account URL exists. A null
            // snapshot makes the chain null, and null.isNullOrBlank() is true, so the result is
            // false. A URL of only spaces is also false. The top-up flag below follows the same
            // rule.
            val hasAccountUrlValue = accountSnapshotValue?.links?.accountUrl.isNullOrBlank().not()
            val hasTopUpUrlValue = accountSnapshotValue?.links?.topUpUrl.isNullOrBlank().not()
            // Voicemail routing comes straight from the snapshot and is null when no snapshot is
            // loaded.
            val voicemailRoutingValue = accountSnapshotValue?.voicemailRouting
            // State keeps carrier ids, not carrier objects. fromId turns both the selected id and
            // the detected id into carriers for the screen.
            val aiVoicemailCarrierValue = AiVoicemailCarrier.fromId(selectedAiVoicemailCarrierId.value)
            val aiVoicemailCarrierVerifiedValue = aiVoicemailCarrierVerified.value
            val isAiVoicemailSetupFlowOpenValue = isAiVoicemailSetupFlowOpen.value
            val isDetectingAiVoicemailCarrierValue = isDetectingAiVoicemailCarrier.value
            val detectedAiVoicemailCarrierValue = AiVoicemailCarrier.fromId(detectedAiVoicemailCarrierId.value)
            val showAiVoicemailCarrierChooserValue = showAiVoicemailCarrierChooser.value
            val aiVoicemailSetupStatusMessageValue = aiVoicemailSetupStatusMessage.value
            val showAiVoicemailSetupResultDialogValue = showAiVoicemailSetupResultDialog.value
            // Marks account sync as in progress before the Google sign-in intent is launched, so
            // the flag is already set while the sign-in result is pending.
            val onGoogleSignInClickValue = {
                isAccountSyncInProgress.value = true
                googleSignInLauncher.launch(googleSignInClient.signInIntent)
            }
            // Each keystroke in the reviewer username or password field replaces the whole stored
            // value.
            val onReviewerUsernameChangeValue: (String) -> Unit = { value: String ->
                reviewerUsername.value = value
            }
            val onReviewerPasswordChangeValue: (String) -> Unit = { value: String ->
                reviewerPassword.value = value
            }
            val onGoogleSignOutClickValue = {}
            // Reviewer sign-out goes through the shared sign-out callback with a fixed status
            // message.
            val onReviewerSignOutValue = {
                signOutOfCallGuard("Reviewer session ended.")
            }
            val onRefreshAccountValue = {
                refreshLiveAccount(true)
            }
            // Reads the link at tap time and opens nothing when the snapshot, its links or the URL
            // is null. The top-up lambda below works the same way.
            val onOpenAccountPortalValue: () -> Unit = {
                accountSnapshot.value?.links?.accountUrl?.let { url ->
                    activity.openUrl(url)
                }
            }
            val onOpenTopUpPortalValue: () -> Unit = {
                accountSnapshot.value?.links?.topUpUrl?.let { url ->
                    activity.openUrl(url)
                }
            }
            // Updates the Compose state first, so the switch moves at once, and then saves the
            // choice. These are the same two steps AiAssistEnabledChangeAction takes.
            val onAiAssistEnabledChangeValue: (Boolean) -> Unit = { enabled: Boolean ->
                aiAssistEnabled.value = enabled
                app.container.appPreferences.aiAssistEnabled = enabled
            }
            // Only the character's id is kept, both in state and in preferences.
            val onAiCharacterChangeValue: (CallGuardAiCharacter) -> Unit = { character: CallGuardAiCharacter ->
                selectedAiCharacterId.value = character.id
                app.container.appPreferences.selectedAiCharacterId = character.id
            }
            // Each edit of the background prompt is saved to preferences immediately, not on
            // submit.
            val onIncomingCallBackgroundPromptChangeValue: (String) -> Unit = { value: String ->
                incomingCallBackgroundPrompt.value = value
                app.container.appPreferences.incomingCallBackgroundPrompt = value
            }
            // Picking a carrier starts a fresh check. The choice is stored, verification drops to
            // false, the flow opens at the chooser, and any detected carrier and status message
            // are cleared. The new id and the false verified flag are also written to preferences
            // together, so the saved flag is reset along with the saved carrier.
            val onCheckAiVoicemailCarrierValue = { carrier: AiVoicemailCarrier ->
                selectedAiVoicemailCarrierId.value = carrier.id
                aiVoicemailCarrierVerified.value = false
                isAiVoicemailSetupFlowOpen.value = true
                showAiVoicemailCarrierChooser.value = true
                detectedAiVoicemailCarrierId.value = null
                aiVoicemailSetupStatusMessage.value = null
                app.container.appPreferences.aiVoicemailCarrierId = carrier.id
                app.container.appPreferences.aiVoicemailCarrierVerified = false
            }
            // Passes true to the detection flow, as onVerifyAiVoicemailDetectionValue below also
            // does. DetectAiVoicemailCarrierKeepingChoiceAction is the variant that passes false.
            val onDetectAiVoicemailCarrierValue = {
                startAiVoicemailCarrierDetectionFlow(true)
            }
            // Using the detected carrier goes straight to completing setup with it.
            val onUseDetectedCarrierValue: (AiVoicemailCarrier) -> Unit = { carrier ->
                completeAiVoicemailCarrierSetup(carrier)
            }
            // Unlike CheckCarrierManuallyAction, which sets a prompt message, this clears the
            // status message to null. Neither one touches the selected carrier.
            val onCheckManuallyValue = {
                isAiVoicemailSetupFlowOpen.value = true
                showAiVoicemailCarrierChooser.value = true
                aiVoicemailSetupStatusMessage.value = null
            }
            val onVerifyAiVoicemailDetectionValue = {
                startAiVoicemailCarrierDetectionFlow(true)
            }
            // The Boolean argument is ignored. Any carrier chosen here completes setup exactly as
            // a detected one does.
            val onSelectVerifiedAiVoicemailCarrierValue: (AiVoicemailCarrier, Boolean) -> Unit = { carrier, _ ->
                completeAiVoicemailCarrierSetup(carrier)
            }
            // Places the detection call with the given dial string and with both grant flags read
            // at tap time.
            val onRetryDetectionValue = { dialString: String ->
                activity.placeAiVoicemailDetectionCall(
                    dialString,
                    defaultDialerRoleGranted.value,
                    callPhonePermissionGranted.value,
                )
            }
            // Resets the setup: no carrier selected, flow and result dialog closed, and message
            // cleared. The verified flag is set to the passed value in state and in preferences,
            // and the stored carrier id is overwritten with an empty string.
            val onResetAiVoicemailSetupValue = { confirmed: Boolean ->
                selectedAiVoicemailCarrierId.value = null
                aiVoicemailCarrierVerified.value = confirmed
                isAiVoicemailSetupFlowOpen.value = false
                aiVoicemailSetupStatusMessage.value = null
                showAiVoicemailSetupResultDialog.value = false
                app.container.appPreferences.aiVoicemailCarrierId = ""
                app.container.appPreferences.aiVoicemailCarrierVerified = confirmed
            }
            // Closing the result dialog this way changes nothing else, unlike
            // ConfirmAiVoicemailSetupResultAction.
            val onDismissAiVoicemailSetupResultDialogValue = {
                showAiVoicemailSetupResultDialog.value = false
            }
            // getSystemService can return null. The role request is launched only when a
            // RoleManager exists and the dialer role is not already held, so a tap while the role
            // is held does nothing.
            val onMakeDefaultDialerValue: () -> Unit = {
                activity.getSystemService(RoleManager::class.java)?.takeIf {
                    !it.isRoleHeld(RoleManager.ROLE_DIALER)
                }?.let { roleManager ->
                    defaultDialerRoleLauncher.launch(
                        roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER),
                    )
                }
            }
            // Follows the same pattern for call screening, with an extra check that the device
            // runs API level Q or later.
            val onEnableCallScreeningValue: () -> Unit = {
                activity.getSystemService(RoleManager::class.java)?.takeIf {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        !it.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
                }?.let { roleManager ->
                    callScreeningRoleLauncher.launch(
                        roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING),
                    )
                }
            }
            // Each permission request goes through its own launcher. The grant result comes back
            // through that launcher's callback, not through this lambda.
            val onRequestContactsPermissionValue = {
                contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
            }
            val onRequestNotificationsPermissionValue = {
                notificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            val onRequestCallPhonePermissionValue = {
                callPhonePermissionLauncher.launch(Manifest.permission.CALL_PHONE)
            }
            // The query is passed down as a value and written back in full on each change.
            val contactQueryValue = contactQuery.value
            val onContactQueryChangeValue: (String) -> Unit = { value: String ->
                contactQuery.value = value
            }
            val contactsValue = contacts.value
            val contactsLoadingValue = contactsLoading.value
            // A contact row places a call to the contact's phoneNumber as stored.
            val onCallContactValue = { contact: ContactsRepository.PhoneContact ->
                attemptPlaceCall(contact.phoneNumber)
            }
            // Replaces the dialed number rather than appending to it, then switches to the keypad
            // tab. With "20" shown, choosing "123" leaves "123".
            val onUseKeypadValue = { number: String ->
                dialedNumber.value = number
                selectedTab.value = PhoneTab.KEYPAD
            }
            val onOpenInContactsValue = {
                activity.openSystemContacts()
            }
            // Recent call events come from a read-only State. The summaries, their loading flag
            // and their status message are MutableState values, read here for display only.
            val recentEventsValue = recentEvents.value
            val recentSummariesValue = recentSummaries.value
            val summariesLoadingValue = summariesLoading.value
            val summariesStatusMessageValue = summariesStatusMessage.value
            // Tapping a number in recents places a call to that event's phoneNumber.
            val onOpenSummaryNumberValue = { event: CallEvent ->
                attemptPlaceCall(event.phoneNumber)
            }
            // Combines the snapshots and lambdas above with action objects that are created anew
            // on each recomposition. hasAdminAccess needs both user.isAdmin == true and a
            // non-blank adminUrl, so an admin with a null adminUrl gets false. Once the isAdmin
            // check passes, accountSnapshotValue is smart-cast to non-null, which is why links is
            // read without ?. The admin page lambda, like the other portal lambdas, opens nothing
            // for a null URL. isGoogleSignInAvailable is passed as false. activeHandoffId reads
            // requestedSummaryHandoffIdForRecents, the state that OpenRequestedSummary fills.
            PhoneAppScreen(
                selectedTab = selectedTabValue,
                onSelectTab = handleTabSelection,
                isCallActive = callActiveValue,
                onReturnToCall = ReturnToCallAction(activity),
                onBack = onBackValue,
                dialedNumber = dialedNumberValue,
                onDial = onDialValue,
                onBackspace = onBackspaceValue,
                onCall = onCallValue,
                // The fuller form of onAddContactValue: it also stops a second tap opening another editor.
                onAddContact = AddContactAction(
                    focusManager,
                    keyboardController,
                    createContactLauncher,
                    activity,
                    isLaunchingContactEditor,
                    dialedNumber,
                ),
                isDefaultDialerRoleGranted = defaultDialerRoleGrantedValue,
                isCallScreeningRoleGranted = callScreeningRoleGrantedValue,
                isContactsPermissionGranted = contactsPermissionGrantedValue,
                isNotificationsPermissionGranted = notificationsPermissionGrantedValue,
                isCallPhonePermissionGranted = callPhonePermissionGrantedValue,
                aiAssistEnabled = aiAssistEnabledValue,
                selectedAiCharacter = aiCharacterValue,
                aiCharacterOptions = aiCharacterOptionsValue,
                incomingCallBackgroundPrompt = incomingCallBackgroundPromptValue,
                incomingCallBackgroundUpdatedAtIso = incomingCallBackgroundUpdatedAtValue,
                incomingCallBackgroundImagePath = incomingCallBackgroundImagePathValue,
                isIncomingCallBackgroundGenerationInProgress = incomingCallBackgroundGenerationInProgressValue,
                incomingCallBackgroundStatusMessage = incomingCallBackgroundStatusMessageValue,
                signedInEmail = signedInEmailValue,
                reviewerUsername = reviewerUsernameValue,
                reviewerPassword = reviewerPasswordValue,
                liveCredits = liveCreditsValue,
                isAccountSyncInProgress = isAccountSyncInProgressValue,
                accountStatusMessage = accountStatusMessageValue,
                isGoogleSignInAvailable = false,
                hasAccountPortalUrl = hasAccountUrlValue,
                hasTopUpPortalUrl = hasTopUpUrlValue,
                hasAdminAccess = accountSnapshotValue?.user?.isAdmin == true &&
                    accountSnapshotValue.links.adminUrl.isNullOrBlank().not(),
                voicemailRouting = voicemailRoutingValue,
                selectedAiVoicemailCarrier = aiVoicemailCarrierValue,
                aiVoicemailCarrierVerified = aiVoicemailCarrierVerifiedValue,
                isAiVoicemailSetupFlowOpen = isAiVoicemailSetupFlowOpenValue,
                isDetectingAiVoicemailCarrier = isDetectingAiVoicemailCarrierValue,
                detectedAiVoicemailCarrier = detectedAiVoicemailCarrierValue,
                showAiVoicemailCarrierChooser = showAiVoicemailCarrierChooserValue,
                aiVoicemailSetupStatusMessage = aiVoicemailSetupStatusMessageValue,
                showAiVoicemailSetupResultDialog = showAiVoicemailSetupResultDialogValue,
                onGoogleSignInClick = onGoogleSignInClickValue,
                onReviewerUsernameChange = onReviewerUsernameChangeValue,
                onReviewerPasswordChange = onReviewerPasswordChangeValue,
                onReviewerTestSignIn = signInWithReviewerCredentials,
                onReviewerSignOut = onReviewerSignOutValue,
                onRefreshAccount = onRefreshAccountValue,
                onOpenAccountPortal = onOpenAccountPortalValue,
                onOpenTopUpPortal = onOpenTopUpPortalValue,
                onOpenAdminPage = { accountSnapshot.value?.links?.adminUrl?.let { url -> activity.openUrl(url) } },
                onGoogleSignOutClick = onGoogleSignOutClickValue,
                onAiAssistEnabledChange = onAiAssistEnabledChangeValue,
                onAiCharacterChange = onAiCharacterChangeValue,
                onIncomingCallBackgroundPromptChange = onIncomingCallBackgroundPromptChangeValue,
                onGenerateIncomingCallBackground = generateIncomingCallBackground,
                onClearIncomingCallBackground = clearIncomingCallBackground,
                onCheckAiVoicemailCarrier = onCheckAiVoicemailCarrierValue,
                onDetectAiVoicemailCarrier = onDetectAiVoicemailCarrierValue,
                onUseDetectedCarrier = onUseDetectedCarrierValue,
                onCheckManually = onCheckManuallyValue,
                onVerifyAiVoicemailDetection = onVerifyAiVoicemailDetectionValue,
                onSelectVerifiedAiVoicemailCarrier = onSelectVerifiedAiVoicemailCarrierValue,
                onDisableAiVoicemailCarrierRouting = DisableCarrierRoutingAction(
                    activity,
                    defaultDialerRoleGranted,
                    callPhonePermissionGranted,
                ),
                onRetryDetection = onRetryDetectionValue,
                onResetAiVoicemailSetup = onResetAiVoicemailSetupValue,
                onConfirmAiVoicemailSetupResult = ConfirmAiVoicemailSetupResultAction(
                    app,
                    showAiVoicemailSetupResultDialog,
                    aiVoicemailCarrierVerified,
                    isAiVoicemailSetupFlowOpen,
                    showAiVoicemailCarrierChooser,
                    selectedAiVoicemailCarrierId,
                    aiVoicemailSetupStatusMessage,
                ),
                onDismissAiVoicemailSetupResultDialog = onDismissAiVoicemailSetupResultDialogValue,
                onMakeDefaultDialer = onMakeDefaultDialerValue,
                onEnableCallScreening = onEnableCallScreeningValue,
                onRequestContactsPermission = onRequestContactsPermissionValue,
                onRequestNotificationsPermission = onRequestNotificationsPermissionValue,
                onRequestCallPhonePermission = onRequestCallPhonePermissionValue,
                contactQuery = contactQueryValue,
                onContactQueryChange = onContactQueryChangeValue,
                contacts = contactsValue,
                contactsLoading = contactsLoadingValue,
                onCallContact = onCallContactValue,
                onUseKeypad = onUseKeypadValue,
                onOpenInContacts = onOpenInContactsValue,
                events = recentEventsValue,
                summaries = recentSummariesValue,
                summariesLoading = summariesLoadingValue,
                summariesStatusMessage = summariesStatusMessageValue,
                unseenRecentCount = unseenRecentCount,
                onOpenNumber = onOpenSummaryNumberValue,
                onOpenSummariesTab = refreshRecentSummaries,
                onReplyWithAi = startAiCallbackFromSummary,
                activeSummaryActionHandoffId = activeSummaryActionHandoffId.value,
                activeHandoffId = requestedSummaryHandoffIdForRecents.value,
                activeHandoffOpenToken = requestedSummaryOpenToken,
            )
    }
}
