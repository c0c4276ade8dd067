/*
 * Lays out the home screen as a Box: the wallpaper, if any, then a transparent Scaffold. The
 * Scaffold's top bar is a return-to-call banner while a call is active, and its bottom bar has one
 * item per PhoneTab. The busy-forwarding result dialog sits on top of both. The content area shows
 * an optional generation-progress line, then the one tab matching selectedTab. Signed-in status,
 * verified voicemail setup, the supported carrier list and which card controls show are derived
 * here on every recomposition and handed down.
 */
package com.meldelia

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Contacts
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.meldelia.data.auth.CallGuardVoicemailRouting
import com.meldelia.data.character.CallGuardAiCharacter
import com.meldelia.data.contacts.ContactsRepository
import com.meldelia.data.handoff.AiCallSummaryRecord
import com.meldelia.data.screening.CallEvent
import com.meldelia.data.voicemail.AiVoicemailCarrier
import com.meldelia.ui.looks.CallGuardLook

/**
 * The home screen: the selected tab over the app wallpaper, with the tab bar below. It holds no
 * app state; every value comes from PhoneAppScreenAdapter and every action goes back through it.
 */
@Composable
internal fun PhoneAppScreen(
    selectedTab: PhoneTab,
    onSelectTab: (PhoneTab) -> Unit,
    isCallActive: Boolean,
    onReturnToCall: () -> Unit,
    onBack: () -> Unit,
    dialedNumber: String,
    onDial: (String) -> Unit,
    onBackspace: () -> Unit,
    onCall: () -> Unit,
    onAddContact: () -> Unit,
    isDefaultDialerRoleGranted: Boolean,
    isCallScreeningRoleGranted: Boolean,
    isContactsPermissionGranted: Boolean,
    isNotificationsPermissionGranted: Boolean,
    isCallPhonePermissionGranted: Boolean,
    aiAssistEnabled: Boolean,
    selectedAiCharacter: CallGuardAiCharacter,
    aiCharacterOptions: List<CallGuardAiCharacter>,
    incomingCallBackgroundPrompt: String,
    incomingCallBackgroundUpdatedAtIso: String,
    incomingCallBackgroundImagePath: String?,
    isIncomingCallBackgroundGenerationInProgress: Boolean,
    incomingCallBackgroundStatusMessage: String,
    signedInEmail: String?,
    reviewerUsername: String,
    reviewerPassword: String,
    liveCredits: Int,
    isAccountSyncInProgress: Boolean,
    accountStatusMessage: String?,
    isGoogleSignInAvailable: Boolean,
    hasAccountPortalUrl: Boolean,
    hasTopUpPortalUrl: Boolean,
    hasAdminAccess: Boolean,
    voicemailRouting: CallGuardVoicemailRouting?,
    selectedAiVoicemailCarrier: AiVoicemailCarrier?,
    aiVoicemailCarrierVerified: Boolean,
    isAiVoicemailSetupFlowOpen: Boolean,
    isDetectingAiVoicemailCarrier: Boolean,
    detectedAiVoicemailCarrier: AiVoicemailCarrier?,
    showAiVoicemailCarrierChooser: Boolean,
    aiVoicemailSetupStatusMessage: String?,
    showAiVoicemailSetupResultDialog: Boolean,
    onGoogleSignInClick: () -> Unit,
    onReviewerUsernameChange: (String) -> Unit,
    onReviewerPasswordChange: (String) -> Unit,
    onReviewerTestSignIn: () -> Unit,
    onReviewerSignOut: () -> Unit,
    onRefreshAccount: () -> Unit,
    onOpenAccountPortal: () -> Unit,
    onOpenTopUpPortal: () -> Unit,
    onOpenAdminPage: () -> Unit,
    onGoogleSignOutClick: () -> Unit,
    onAiAssistEnabledChange: (Boolean) -> Unit,
    onAiCharacterChange: (CallGuardAiCharacter) -> Unit,
    onIncomingCallBackgroundPromptChange: (String) -> Unit,
    onGenerateIncomingCallBackground: () -> Unit,
    onClearIncomingCallBackground: () -> Unit,
    onCheckAiVoicemailCarrier: (AiVoicemailCarrier) -> Unit,
    onDetectAiVoicemailCarrier: () -> Unit,
    onUseDetectedCarrier: (AiVoicemailCarrier) -> Unit,
    onCheckManually: () -> Unit,
    onVerifyAiVoicemailDetection: () -> Unit,
    onSelectVerifiedAiVoicemailCarrier: (AiVoicemailCarrier, Boolean) -> Unit,
    onDisableAiVoicemailCarrierRouting: (AiVoicemailCarrier) -> Unit,
    onRetryDetection: (String) -> Unit,
    onResetAiVoicemailSetup: (Boolean) -> Unit,
    onConfirmAiVoicemailSetupResult: (Boolean) -> Unit,
    onDismissAiVoicemailSetupResultDialog: () -> Unit,
    onMakeDefaultDialer: () -> Unit,
    onEnableCallScreening: () -> Unit,
    onRequestContactsPermission: () -> Unit,
    onRequestNotificationsPermission: () -> Unit,
    onRequestCallPhonePermission: () -> Unit,
    contactQuery: String,
    onContactQueryChange: (String) -> Unit,
    contacts: List<ContactsRepository.PhoneContact>,
    contactsLoading: Boolean,
    onCallContact: (ContactsRepository.PhoneContact) -> Unit,
    onUseKeypad: (String) -> Unit,
    onOpenInContacts: () -> Unit,
    events: List<CallEvent>,
    summaries: List<AiCallSummaryRecord>,
    summariesLoading: Boolean,
    summariesStatusMessage: String?,
    unseenRecentCount: Int,
    onOpenNumber: (CallEvent) -> Unit,
    onOpenSummariesTab: () -> Unit,
    onReplyWithAi: (AiCallSummaryRecord) -> Unit,
    activeSummaryActionHandoffId: String?,
    activeHandoffId: String?,
    activeHandoffOpenToken: Int,
) {
    // Takes over system back while this screen is composed, so a back press goes to onBack instead
    // of the activity's default handling.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // Keyed on nothing, so the look id is read once each time the screen enters composition; a
    // later change to selectedUiLookId shows only after the screen leaves and returns. The cast
    // assumes the application class is CallGuardApplication and throws otherwise.
    val look = remember {
        CallGuardLook.fromId((context.applicationContext as CallGuardApplication).container.appPreferences.selectedUiLookId)
    }
    // A null result means no wallpaper: nothing is drawn behind the Scaffold, and the content
    // surface below stays opaque.
    val wallpaper = rememberAppWallpaper(incomingCallBackgroundImagePath, incomingCallBackgroundUpdatedAtIso)
    // Signed in means any non-null email, an empty one included.
    val isSignedIn = signedInEmail != null
    // Needs both a chosen carrier and the verified flag; the flag alone, with no carrier, counts
    // as unverified.
    val hasVerifiedAiVoicemailSetup = selectedAiVoicemailCarrier != null && aiVoicemailCarrierVerified
    // The theme background fills the screen wherever no wallpaper covers it.
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Drawn first inside the Box, so everything after it lies on top.
        wallpaper?.let { AppWallpaper(it) }
        // The Scaffold is transparent so the wallpaper shows through. The navigation bar always
        // uses the look's card alpha. The content surface uses that alpha only when a wallpaper
        // exists and is opaque otherwise.
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                if (isCallActive) {
                    // The whole banner row is the tap target for onReturnToCall; with no active
                    // call the top bar is empty.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.primary)
                            .clickable(onClick = onReturnToCall)
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // No description: the text beside the icon already says what the row does.
                        Icon(Icons.Rounded.Call, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary)
                        Text("Return to call", color = MaterialTheme.colorScheme.onPrimary)
                    }
                }
            },
            bottomBar = {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = look.cardSurfaceAlpha)) {
                    // One item per PhoneTab, in the enum's declaration order. A tap reports the
                    // tab to onSelectTab, and the highlight follows only the selectedTab
                    // parameter.
                    PhoneTab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = tab == selectedTab,
                            onClick = { onSelectTab(tab) },
                            icon = { Icon(tab.icon(), contentDescription = null) },
                            // The badge sits beside the label, so neither covers the other: the
                            // bar hides its icons from accessibility.
                            label = {
                                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(tab.label)
                                    // The badge appears only on the recents tab and only for a
                                    // count above zero, so zero or a negative count shows none.
                                    if (tab == PhoneTab.RECENTS && unseenRecentCount > 0) {
                                        // The count prints as given, with no cap, so 120 shows as
                                        // 120.
                                        Badge { Text("$unseenRecentCount") }
                                    }
                                }
                            },
                        )
                    }
                }
            },
        ) { padding ->
            Surface(
                modifier = Modifier.fillMaxSize().padding(padding),
                color = MaterialTheme.colorScheme.surface.copy(alpha = if (wallpaper == null) 1f else look.cardSurfaceAlpha),
            ) {
                // Stacks the optional progress line above the tab content, so while it shows, the
                // tab is pushed down by its height.
                Column {
                    // Generation goes on while the user is elsewhere in the app; the screen stays
                    // on meanwhile, and this line says why.
                    if (isIncomingCallBackgroundGenerationInProgress && selectedTab != PhoneTab.SETTINGS) {
                        // Left out on the settings tab, whose wallpaper card gets the same
                        // in-progress flag.
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Indeterminate spinner, since no progress value is given.
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            // GenerateWallpaperLabel is built with the flag and then called with
                            // this Row's scope.
                            GenerateWallpaperLabel(isIncomingCallBackgroundGenerationInProgress)(this)
                        }
                    }
                    // One branch per PhoneTab entry, so exactly one tab renders.
                    when (selectedTab) {
                        // Arguments go by position, in KeypadTab's parameter order.
                        PhoneTab.KEYPAD -> KeypadTab(dialedNumber, onDial, onBackspace, onCall, onAddContact)
                        // Only contact-related values and callbacks pass through; no account state
                        // reaches this tab.
                        PhoneTab.CONTACTS -> ContactsTab(
                            isContactsPermissionGranted = isContactsPermissionGranted,
                            onRequestContactsPermission = onRequestContactsPermission,
                            contactQuery = contactQuery,
                            onContactQueryChange = onContactQueryChange,
                            contacts = contacts,
                            contactsLoading = contactsLoading,
                            onCallContact = onCallContact,
                            onUseKeypad = onUseKeypad,
                            onOpenInContacts = onOpenInContacts,
                        )
                        // Recents gets the derived isSignedIn and both sign-in callbacks, so it
                        // can offer sign-in without receiving the account email.
                        PhoneTab.RECENTS -> RecentsTab(
                            events = events,
                            summaries = summaries,
                            summariesLoading = summariesLoading,
                            summariesStatusMessage = summariesStatusMessage,
                            isSignedIn = isSignedIn,
                            isAccountSyncInProgress = isAccountSyncInProgress,
                            isGoogleSignInAvailable = isGoogleSignInAvailable,
                            onReviewerTestSignIn = onReviewerTestSignIn,
                            onGoogleSignInClick = onGoogleSignInClick,
                            onOpenNumber = onOpenNumber,
                            onOpenSummariesTab = onOpenSummariesTab,
                            onReplyWithAi = onReplyWithAi,
                            activeSummaryActionHandoffId = activeSummaryActionHandoffId,
                            activeHandoffId = activeHandoffId,
                            activeHandoffOpenToken = activeHandoffOpenToken,
                        )
                        // Sign-out runs both sign-out callbacks, Google first. The
                        // detected-carrier confirmation and the primary setup button are
                        // complements, so exactly one shows. A null carrier name or target number
                        // becomes an empty string. Ids that fromId can't map are dropped, and if
                        // none remain every entry is offered: [known, unknown] keeps one,
                        // [unknown] offers all. Enabling ignores the card's second argument and
                        // always passes true. Disabling a null carrier does nothing. Prompt edits
                        // pass through PromptLengthLimiter first, and a null image path arrives as
                        // an empty string.
                        PhoneTab.SETTINGS -> SettingsTab(
                            look = look,
                            isSignedIn = isSignedIn,
                            signedInEmail = signedInEmail,
                            accountStatusMessage = accountStatusMessage,
                            liveCredits = liveCredits,
                            hasAccountPortalUrl = hasAccountPortalUrl,
                            onOpenAccountPortal = onOpenAccountPortal,
                            hasTopUpPortalUrl = hasTopUpPortalUrl,
                            onOpenTopUpPortal = onOpenTopUpPortal,
                            hasAdminAccess = hasAdminAccess,
                            onOpenAdminPage = onOpenAdminPage,
                            isAccountSyncInProgress = isAccountSyncInProgress,
                            onSignOut = {
                                onGoogleSignOutClick()
                                onReviewerSignOut()
                            },
                            onRefreshAccount = onRefreshAccount,
                            reviewerUsername = reviewerUsername,
                            onReviewerUsernameChange = onReviewerUsernameChange,
                            reviewerPassword = reviewerPassword,
                            onReviewerPasswordChange = onReviewerPasswordChange,
                            onReviewerTestSignIn = onReviewerTestSignIn,
                            onGoogleSignInClick = onGoogleSignInClick,
                            voicemailCard = SettingsLookCardItem(
                                look = look,
                                showDetectedCarrierConfirmation = detectedAiVoicemailCarrier != null,
                                hasVerifiedAiVoicemailSetup = hasVerifiedAiVoicemailSetup,
                                configuredAiVoicemailCarrierName = selectedAiVoicemailCarrier?.displayName.orEmpty(),
                                voicemailTargetNumber = voicemailRouting?.targetNumber.orEmpty(),
                                selectedAiVoicemailCarrier = selectedAiVoicemailCarrier,
                                aiVoicemailSetupStatusMessage = aiVoicemailSetupStatusMessage,
                                showCarrierSetupPrimaryButton = detectedAiVoicemailCarrier == null,
                                isDetectingAiVoicemailCarrier = isDetectingAiVoicemailCarrier,
                                // Once setup is verified, the same button checks the carrier again.
                                onStartAiVoicemailCarrierDetection =
                                    if (aiVoicemailCarrierVerified) onVerifyAiVoicemailDetection else onDetectAiVoicemailCarrier,
                                onResetAiVoicemailCarrierSetup = { onResetAiVoicemailSetup(false) },
                                isAiVoicemailSetupFlowOpen = isAiVoicemailSetupFlowOpen,
                                detectedAiVoicemailCarrier = detectedAiVoicemailCarrier,
                                onUseDetectedAiVoicemailCarrier = onUseDetectedCarrier,
                                onChooseAiVoicemailCarrierManually = onCheckManually,
                                showAiVoicemailCarrierChooser = showAiVoicemailCarrierChooser,
                                // The account names the carriers it supports; before it is read, all known ones.
                                supportedVoicemailCarriers = voicemailRouting?.supportedCarriers
                                    ?.mapNotNull { AiVoicemailCarrier.fromId(it) }
                                    ?.takeIf { it.isNotEmpty() }
                                    ?: AiVoicemailCarrier.entries,
                                onEnableAiVoicemailCarrierRouting = { carrier, _ -> onSelectVerifiedAiVoicemailCarrier(carrier, true) },
                                onDisableAiVoicemailCarrierRouting = { carrier -> carrier?.let(onDisableAiVoicemailCarrierRouting) },
                                onSelectAiVoicemailCarrier = onCheckAiVoicemailCarrier,
                            ),
                            hasVerifiedAiVoicemailSetup = hasVerifiedAiVoicemailSetup,
                            selectedAiCharacter = selectedAiCharacter,
                            aiCharacterOptions = aiCharacterOptions,
                            onAiCharacterChange = onAiCharacterChange,
                            wallpaperCard = SettingsCardItem(
                                look = look,
                                incomingCallBackgroundImagePath = incomingCallBackgroundImagePath.orEmpty(),
                                incomingCallBackgroundPrompt = incomingCallBackgroundPrompt,
                                incomingCallBackgroundUpdatedAt = incomingCallBackgroundUpdatedAtIso,
                                onIncomingCallBackgroundPromptChange = PromptLengthLimiter(onIncomingCallBackgroundPromptChange),
                                incomingCallBackgroundStatusMessage = incomingCallBackgroundStatusMessage,
                                isSignedIn = isSignedIn,
                                liveCredits = liveCredits,
                                isIncomingCallBackgroundGenerationInProgress = isIncomingCallBackgroundGenerationInProgress,
                                onGenerateIncomingCallBackground = onGenerateIncomingCallBackground,
                                onClearIncomingCallBackground = onClearIncomingCallBackground,
                            ),
                            isDefaultDialerRoleGranted = isDefaultDialerRoleGranted,
                            isCallScreeningRoleGranted = isCallScreeningRoleGranted,
                            isContactsPermissionGranted = isContactsPermissionGranted,
                            isNotificationsPermissionGranted = isNotificationsPermissionGranted,
                            isCallPhonePermissionGranted = isCallPhonePermissionGranted,
                            onMakeDefaultDialer = onMakeDefaultDialer,
                            onEnableCallScreening = onEnableCallScreening,
                            onRequestContactsPermission = onRequestContactsPermission,
                            onRequestNotificationsPermission = onRequestNotificationsPermission,
                            onRequestCallPhonePermission = onRequestCallPhonePermission,
                            aiAssistEnabled = aiAssistEnabled,
                            onAiAssistEnabledChange = onAiAssistEnabledChange,
                        )
                    }
                }
            }
        }
        // Shown only while the flag is set. Tapping outside or pressing back calls the dismiss
        // callback and answers nothing; only Yes and No report a result, as true and false.
        if (showAiVoicemailSetupResultDialog) {
            // The dialog stays up after Yes or No until the caller clears
            // showAiVoicemailSetupResultDialog.
            AlertDialog(
                onDismissRequest = onDismissAiVoicemailSetupResultDialog,
                title = { Text("Did busy forwarding turn on?") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Your carrier answers the code with a confirmation. Did it say busy forwarding is on?")
                        val targetNumber = voicemailRouting?.targetNumber
                        // The redial button needs both a selected carrier and a non-blank target
                        // number, since the code is built from the two; otherwise only reset is
                        // offered beside the answers.
                        if (selectedAiVoicemailCarrier != null && !targetNumber.isNullOrBlank()) {
                            // Closes the dialog first, then hands the freshly built enable code to
                            // onRetryDetection.
                            TextButton(
                                onClick = {
                                    onDismissAiVoicemailSetupResultDialog()
                                    onRetryDetection(selectedAiVoicemailCarrier.buildEnableBusyForwardingCode(targetNumber))
                                },
                            ) {
                                Text("Dial the code again")
                            }
                        }
                        // Reset passes false, the same argument the settings card's reset uses.
                        TextButton(onClick = { onResetAiVoicemailSetup(false) }) {
                            Text("Reset carrier setup")
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = { onConfirmAiVoicemailSetupResult(true) }) { Text("Yes, it's on") }
                },
                dismissButton = {
                    TextButton(onClick = { onConfirmAiVoicemailSetupResult(false) }) { Text("No") }
                },
            )
        }
    }
}

/**
 * An exhaustive when used as an expression: a new PhoneTab entry fails to compile until it gets an
 * icon here.
 */
private fun PhoneTab.icon() = when (this) {
    PhoneTab.KEYPAD -> Icons.Rounded.Dialpad
    PhoneTab.CONTACTS -> Icons.Rounded.Contacts
    PhoneTab.RECENTS -> Icons.Rounded.History
    PhoneTab.SETTINGS -> Icons.Rounded.Settings
}
