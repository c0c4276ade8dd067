/*
 * onCreate seeds the screen state from the launching intent, stored preferences or fixed defaults.
 * setContent then wires that state into handler objects, activity-result launchers and effects,
 * and passes it all to PhoneAppScreenAdapter. Effects keyed on state values do the loading: a
 * one-time initial refresh, contact loading per query, marking recents as seen, and opening a
 * requested summary. onNewIntent and onResume change the few states held as activity fields, and
 * recomposition picks those changes up. Most public helpers start system activities through
 * startSafely, which turns a missing handler or a refused permission into a toast.
 */
package com.meldelia

import android.Manifest
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.meldelia.data.auth.CallGuardAccountSnapshot
import com.meldelia.data.auth.CallGuardApiException
import com.meldelia.data.contacts.ContactsRepository
import com.meldelia.data.handoff.AiCallSummaryRecord
import com.meldelia.data.handoff.CallbackCandidateNotifier
import com.meldelia.telecom.ActiveCallManager
import com.meldelia.ui.screen.ActiveCallActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The home screen. It owns the screen's state (made by the state factories) and hands it, with the
 * callbacks below, to PhoneAppScreenAdapter, which shows PhoneAppScreen.
 */
class DialerActivity : ComponentActivity() {
    /**
     * Casts the process Application each time it is read, so the manifest must name
     * CallGuardApplication. Its onCreate has built container before any activity is created.
     */
    private val app: CallGuardApplication get() = application as CallGuardApplication

    // Written from outside composition (onNewIntent, onResume, placeAiVoicemailDetectionCall), so
    // these live on the activity rather than in remember.
    private val selectedTab = SelectedTabState()
    /**
     * Assigned in onCreate from the launching intent and overwritten later by onNewIntent, so it
     * must not be read before onCreate.
     */
    private lateinit var dialedNumber: MutableState<String>
    private lateinit var requestedSummaryHandoffId: MutableState<String>
    /**
     * Bumped with each summary intent so the effect keyed on it reruns even when the same handoff
     * id is requested twice. For example, id "abc" followed by "abc" again leaves the id
     * unchanged, but the token going from 0 to 1 restarts the effect.
     */
    private val requestedSummaryOpenToken = mutableIntStateOf(0)
    /**
     * Set by placeAiVoicemailDetectionCall just before leaving for the dialer, then read and
     * cleared in onResume.
     */
    private val awaitingAiVoicemailSetupResult = AwaitingAiVoicemailSetupResultFactory()
    /**
     * Raised by onResume when a carrier-code result is awaited. It is also handed to the setup
     * flow objects and the screen.
     */
    private val showAiVoicemailSetupResultDialog = ShowAiVoicemailSetupResultDialogState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seeds the keypad from an ACTION_DIAL tel: intent and is otherwise empty; for example,
        // tel:5551234 starts the keypad at "5551234".
        dialedNumber = DialedNumberStateFactory(dialedNumberFrom(intent).orEmpty())()
        // A summary id in the launch extras is taken up by the OpenRequestedSummary effect once
        // composition starts; with no extra the value here is "".
        requestedSummaryHandoffId = RequestedSummaryHandoffIdState(requestedSummaryHandoffIdFrom(intent).orEmpty())()

        // These states live in onCreate's scope and are captured by the setContent lambda, so
        // recomposition keeps them. savedInstanceState is never read, so a recreated activity
        // starts them over from the intent, preferences or defaults.
        val contactQuery = ContactQueryState()
        val reviewerUsername = ReviewerUsernameState()
        val reviewerPassword = ReviewerPasswordState()
        val selectedAiCharacterId = SelectedAiCharacterIdState(app)()
        val selectedAiVoicemailCarrierId = SelectedAiVoicemailCarrierIdState(app)()
        val detectedAiVoicemailCarrierId = DetectedAiVoicemailCarrierIdState()
        val showAiVoicemailCarrierChooser = ShowAiVoicemailCarrierChooserState(app)()
        val aiVoicemailCarrierVerified = AiVoicemailCarrierVerifiedState(app)()
        val aiVoicemailSetupStatusMessage = AiVoicemailSetupStatusMessageState()
        // Copies the chooser's starting value once; later changes to the chooser do not flow into
        // this flag by themselves.
        val isAiVoicemailSetupFlowOpen = mutableStateOf(showAiVoicemailCarrierChooser.value)
        val isDetectingAiVoicemailCarrier = mutableStateOf(false)

        // Account values start empty and are filled by the refreshes and account snapshots set up
        // below.
        val signedInEmail = mutableStateOf<String?>(null)
        val liveCredits = mutableStateOf(0)
        val isAccountSyncInProgress = mutableStateOf(false)
        val accountStatusMessage = mutableStateOf<String?>(null)
        val accountSnapshot = mutableStateOf<CallGuardAccountSnapshot?>(null)
        val aiAssistEnabled = mutableStateOf(app.container.appPreferences.aiAssistEnabled)
        val incomingCallBackgroundPrompt = mutableStateOf("")
        val incomingCallBackgroundUpdatedAt = mutableStateOf("")
        val incomingCallBackgroundImagePath = mutableStateOf<String?>(null)
        val isIncomingCallBackgroundGenerationInProgress = mutableStateOf(false)
        val incomingCallBackgroundStatusMessage = mutableStateOf("")

        // These role and permission flags start false and are handed to refreshInitialState.
        val defaultDialerRoleGranted = mutableStateOf(false)
        val callScreeningRoleGranted = mutableStateOf(false)
        // The contacts permission is read right away, so the contact-loading effect can start on
        // the first composition when access is already granted.
        val contactsPermissionGranted = mutableStateOf(app.container.contactsRepository.hasPermission())
        val notificationsPermissionGranted = mutableStateOf(false)
        val callPhonePermissionGranted = mutableStateOf(false)
        // Shared by AttemptPlaceCallHandler and the CALL_PHONE result handler, which both receive
        // it.
        val pendingCallNumber = mutableStateOf<String?>(null)
        // Guards against opening the contact editor twice; CreateContactResultHandler receives it
        // as well.
        val isLaunchingContactEditor = mutableStateOf(false)
        val contacts = mutableStateOf<List<ContactsRepository.PhoneContact>>(emptyList())
        val contactsLoading = mutableStateOf(false)

        val recentSummaries = mutableStateOf<List<AiCallSummaryRecord>>(emptyList())
        val summariesLoading = mutableStateOf(false)
        val summariesStatusMessage = mutableStateOf<String?>(null)
        val activeSummaryActionHandoffId = mutableStateOf<String?>(null)
        val requestedSummaryHandoffIdForRecents = RecentsSummaryHandoffIdState()
        // Seeded from preferences so the unseen count below survives restarts; markRecentsViewed
        // updates both copies together.
        val lastViewedRecentsTimestamp = mutableLongStateOf(app.container.appPreferences.lastViewedRecentsTimestamp)

        // Requests an ID token for the configured web client id. The client goes to the screen
        // together with googleSignInLauncher.
        val googleSignInClient = GoogleSignIn.getClient(
            this,
            GoogleSignInOptions.Builder().requestIdToken(BuildConfig.CALLGUARD_GOOGLE_WEB_CLIENT_ID).build(),
        )

        // The lambda below composes once and recomposes whenever a state it reads changes.
        setContent {
            // Work resumes on the main thread after its IO part, as the handlers' state writes and
            // toasts expect.
            val authScope = lifecycleScope
            val lifecycleOwner = LocalLifecycleOwner.current
            // collectAsState subscribes composition to both flows, so a new call state or call
            // event recomposes the screen and recomputes unseenRecentCount.
            val activeCallState = ActiveCallManager.uiState.collectAsState()
            val recentEvents = app.container.callEventStore.events.collectAsState()

            // Ends the session and forgets everything that belonged to the account, then says why.
            val signOutOfCallGuard: (String?) -> Unit = { message ->
                app.container.authRepository.signOut()
                app.container.creditRepository.setCredits(0)
                signedInEmail.value = null
                liveCredits.value = 0
                accountSnapshot.value = null
                recentSummaries.value = emptyList()
                ActiveCallManager.refreshAiAvailability(false, 0)
                accountStatusMessage.value = message
            }
            // A 401 means the session is gone on the server, so the app signs out; other failures
            // only show their message when the caller asked for it.
            val handleAccountFailure: (Throwable, Boolean) -> Unit = { error, showMessage ->
                if (error is CallGuardApiException && error.statusCode == 401) {
                    signOutOfCallGuard("Your CallGuard session expired. Sign in again.")
                } else if (showMessage) {
                    // Falls back to a fixed text when the exception carries no message.
                    accountStatusMessage.value = error.message ?: "Unable to refresh CallGuard account status."
                }
            }
            // Built anew on each recomposition, like the handlers after it. LaunchedEffect(Unit)
            // below keeps using the instances from the first composition.
            val applyAccountSnapshot = ApplyAccountSnapshotHandler(
                app = app,
                signedInEmail = signedInEmail,
                liveCredits = liveCredits,
                accountSnapshot = accountSnapshot,
                accountStatusMessage = accountStatusMessage,
                incomingCallBackgroundPrompt = incomingCallBackgroundPrompt,
                incomingCallBackgroundUpdatedAt = incomingCallBackgroundUpdatedAt,
                incomingCallBackgroundImagePath = incomingCallBackgroundImagePath,
            )
            val refreshLiveAccount = RefreshLiveAccount(
                app = app,
                authScope = authScope,
                signedInEmailState = signedInEmail,
                liveCreditsState = liveCredits,
                accountSnapshotState = accountSnapshot,
                isAccountSyncInProgressState = isAccountSyncInProgress,
                applyAccountSnapshot = applyAccountSnapshot,
                handleAccountFailure = handleAccountFailure,
            )
            val refreshRecentSummaries = RefreshRecentSummaries(
                app = app,
                authScope = authScope,
                recentSummariesState = recentSummaries,
                summariesStatusMessageState = summariesStatusMessage,
                summariesLoadingState = summariesLoading,
                activity = this,
            )
            val syncIncomingCallBackgroundStateFromPrefs = IncomingCallBackgroundPrefsSync(
                app = app,
                incomingCallBackgroundPrompt = incomingCallBackgroundPrompt,
                incomingCallBackgroundUpdatedAt = incomingCallBackgroundUpdatedAt,
                incomingCallBackgroundImagePath = incomingCallBackgroundImagePath,
            )
            // Writes one timestamp to both preferences and state, so every event at or before now
            // stops counting as unseen.
            val markRecentsViewed: () -> Unit = {
                val now = System.currentTimeMillis()
                app.container.appPreferences.lastViewedRecentsTimestamp = now
                lastViewedRecentsTimestamp.longValue = now
            }
            // The tab changes at once. The refresh then runs in lifecycleScope and is cancelled if
            // the activity is destroyed.
            val handleTabSelection: (PhoneTab) -> Unit = { tab ->
                selectedTab.value = tab
                authScope.launch {
                    // Receives the tab state itself, so it reads whichever tab is current when it
                    // runs.
                    refreshOnTabSelected(app, refreshLiveAccount, refreshRecentSummaries, selectedTab)
                }
            }
            // Replies to an AI summary with an AI callback; the summaries are reloaded before the
            // server's message is shown, so the reload does not clear it.
            val startAiCallbackFromSummary: (AiCallSummaryRecord) -> Unit = { summary ->
                authScope.launch {
                    // Marks the summary whose callback is in flight.
                    activeSummaryActionHandoffId.value = summary.handoffId
                    try {
                        val response = withContext(Dispatchers.IO) {
                            // Runs on the IO dispatcher with the character chosen at the time of
                            // the tap. The coroutine then resumes on the main thread with the
                            // response.
                            app.container.aiHandoffRepository.startAiCallback(summary.handoffId, selectedAiCharacterId.value)
                        }
                        // Stores the remaining credits, shows them, and tells the call manager
                        // that AI is available with that balance.
                        app.container.creditRepository.setCredits(response.remainingCredits)
                        liveCredits.value = response.remainingCredits
                        ActiveCallManager.refreshAiAvailability(true, response.remainingCredits)
                        refreshRecentSummariesSync(summariesLoading, app, recentSummaries, this@DialerActivity, summariesStatusMessage)
                        summariesStatusMessage.value = response.message
                    } catch (error: Exception) {
                        // Passing false keeps other account messages quiet, but a 401 still signs
                        // out. The summaries line shows the error either way.
                        handleAccountFailure(error, false)
                        summariesStatusMessage.value = error.message ?: "Unable to start the AI callback."
                    } finally {
                        // Cleared in finally, so a failure does not leave the summary marked busy.
                        activeSummaryActionHandoffId.value = null
                    }
                }
            }

            // Launchers are remembered, so each keeps its registration across recompositions while
            // its result callback follows the latest handler object.
            val callPhonePermissionLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
                CallPhonePermissionResultHandler(this, callPhonePermissionGranted, pendingCallNumber),
            )
            // The result handler receives the same contacts flag that keys the loading effect
            // below.
            val contactsPermissionLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
                ContactsPermissionResultHandler(contactsPermissionGranted),
            )
            // Stores the notification grant result exactly as reported.
            val notificationsPermissionLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) { granted -> notificationsPermissionGranted.value = granted }
            val defaultDialerRoleLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
                DefaultDialerRoleResultHandler(this, defaultDialerRoleGranted),
            )
            val callScreeningRoleLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
                CallScreeningRoleResultHandler(this, callScreeningRoleGranted),
            )
            val createContactLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
                CreateContactResultHandler(app, isLaunchingContactEditor, contactsPermissionGranted),
            )
            val googleSignInLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
                GoogleSignInResultHandler(
                    authScope = authScope,
                    app = app,
                    applyAccountSnapshot = applyAccountSnapshot,
                    signOutOfCallGuard = signOutOfCallGuard,
                    isAccountSyncInProgress = isAccountSyncInProgress,
                    accountStatusMessage = accountStatusMessage,
                ),
            )
            // Given the CALL_PHONE launcher and the pending number, the same objects that the
            // permission result handler holds.
            val attemptPlaceCall = AttemptPlaceCallHandler(
                activity = this,
                callPhonePermissionLauncher = callPhonePermissionLauncher,
                pendingCallNumber = pendingCallNumber,
                callPhonePermissionGranted = callPhonePermissionGranted,
            )
            // Counts only events strictly newer than the last visit. With timestamps 100, 200 and
            // 300 and a last visit at 200, the count is 1.
            val unseenRecentCount = recentEvents.value.count { it.timestampMillis > lastViewedRecentsTimestamp.longValue }

            // Keyed on Unit, so it runs once per composition of this content, which means once per
            // activity instance.
            LaunchedEffect(Unit) {
                refreshInitialState(
                    app = app,
                    syncIncomingCallBackgroundStateFromPrefs = syncIncomingCallBackgroundStateFromPrefs,
                    refreshLiveAccount = refreshLiveAccount,
                    refreshRecentSummaries = refreshRecentSummaries,
                    aiAssistEnabled = aiAssistEnabled,
                    selectedAiCharacterId = selectedAiCharacterId,
                    defaultDialerRoleGranted = defaultDialerRoleGranted,
                    callScreeningRoleGranted = callScreeningRoleGranted,
                    notificationsPermissionGranted = notificationsPermissionGranted,
                    callPhonePermissionGranted = callPhonePermissionGranted,
                    signedInEmail = signedInEmail,
                    liveCredits = liveCredits,
                    recentSummaries = recentSummaries,
                )
            }
            // A change of permission or query cancels a running load and starts a new one, so each
            // keystroke restarts loading.
            LaunchedEffect(contactsPermissionGranted.value, contactQuery.value) {
                loadPhoneContacts(app, contactsPermissionGranted, contacts, contactsLoading, contactQuery)
            }
            // Reruns on each tab change and on each change of the unseen count.
            LaunchedEffect(selectedTab.value, unseenRecentCount) {
                markRecentsIfViewed(unseenRecentCount, markRecentsViewed, selectedTab)
            }
            // (this) passes the effect's coroutine scope to OpenRequestedSummary. The token key
            // lets onNewIntent reopen the same id.
            LaunchedEffect(requestedSummaryHandoffId.value, requestedSummaryOpenToken.intValue) {
                OpenRequestedSummary(
                    requestedSummaryHandoffId = requestedSummaryHandoffId.value,
                    markRecentsViewed = markRecentsViewed,
                    app = app,
                    refreshRecentSummaries = refreshRecentSummaries,
                    selectedTab = selectedTab,
                    requestedSummaryHandoffIdForRecents = requestedSummaryHandoffIdForRecents,
                )(this)
            }
            // The call screen builds its AI handoff from the account that the dialer last read.
            LaunchedEffect(accountSnapshot.value) {
                ActiveCallManager.accountSnapshot = accountSnapshot.value
            }
            // The effect's result is whatever WindowFlagEffect returns for this scope. Each change
            // of the generation flag disposes that result and runs the effect again.
            DisposableEffect(isIncomingCallBackgroundGenerationInProgress.value) {
                WindowFlagEffect(this@DialerActivity, isIncomingCallBackgroundGenerationInProgress)(this)
            }
            // Keyed on the lifecycle owner, so the observer effect is disposed and rebuilt only if
            // the owner changes.
            DisposableEffect(lifecycleOwner) {
                LifecycleObserverEffect(lifecycleOwner, syncIncomingCallBackgroundStateFromPrefs)(this)
            }

            MaterialTheme {
                // A fresh adapter, with fresh action objects, is built and invoked on every
                // recomposition. Reading requestedSummaryOpenToken.intValue here also recomposes
                // the screen on each bump.
                PhoneAppScreenAdapter(
                    handleTabSelection = handleTabSelection,
                    activity = this,
                    dialedNumber = dialedNumber,
                    attemptPlaceCall = attemptPlaceCall,
                    reviewerUsername = reviewerUsername,
                    reviewerPassword = reviewerPassword,
                    signInWithReviewerCredentials = ReviewerSignInAction(
                        authScope = authScope,
                        app = app,
                        applyAccountSnapshot = applyAccountSnapshot,
                        signOutOfCallGuard = signOutOfCallGuard,
                        isAccountSyncInProgress = isAccountSyncInProgress,
                        accountStatusMessage = accountStatusMessage,
                        reviewerUsername = reviewerUsername,
                        reviewerPassword = reviewerPassword,
                    ),
                    signOutOfCallGuard = signOutOfCallGuard,
                    refreshLiveAccount = refreshLiveAccount,
                    generateIncomingCallBackground = GenerateIncomingCallBackgroundAction(
                        authScope = authScope,
                        incomingCallBackgroundPrompt = incomingCallBackgroundPrompt,
                        signedInEmail = signedInEmail,
                        statusMessage = incomingCallBackgroundStatusMessage,
                        liveCredits = liveCredits,
                        isIncomingCallBackgroundGenerationInProgress = isIncomingCallBackgroundGenerationInProgress,
                        app = app,
                        refreshLiveAccount = refreshLiveAccount,
                        activity = this,
                        signOutOfCallGuard = signOutOfCallGuard,
                        incomingCallBackgroundUpdatedAt = incomingCallBackgroundUpdatedAt,
                        incomingCallBackgroundImagePath = incomingCallBackgroundImagePath,
                        accountSnapshot = accountSnapshot,
                    ),
                    clearIncomingCallBackground = ClearIncomingCallBackgroundAction(
                        authScope = authScope,
                        incomingCallBackgroundPrompt = incomingCallBackgroundPrompt,
                        incomingCallBackgroundImagePath = incomingCallBackgroundImagePath,
                        accountSnapshot = accountSnapshot,
                        incomingCallBackgroundStatusMessage = incomingCallBackgroundStatusMessage,
                        signOutOfCallGuard = signOutOfCallGuard,
                        app = app,
                        incomingCallBackgroundUpdatedAt = incomingCallBackgroundUpdatedAt,
                    ),
                    startAiVoicemailCarrierDetectionFlow = AiVoicemailCarrierDetectionFlow(
                        app = app,
                        authScope = authScope,
                        isAiVoicemailSetupFlowOpen = isAiVoicemailSetupFlowOpen,
                        isDetectingAiVoicemailCarrier = isDetectingAiVoicemailCarrier,
                        showAiVoicemailCarrierChooser = showAiVoicemailCarrierChooser,
                        detectedAiVoicemailCarrierId = detectedAiVoicemailCarrierId,
                        aiVoicemailSetupStatusMessage = aiVoicemailSetupStatusMessage,
                        showAiVoicemailSetupResultDialog = showAiVoicemailSetupResultDialog,
                        awaitingAiVoicemailSetupResult = awaitingAiVoicemailSetupResult,
                        selectedAiVoicemailCarrierId = selectedAiVoicemailCarrierId,
                        aiVoicemailCarrierVerified = aiVoicemailCarrierVerified,
                        activity = this,
                    ),
                    completeAiVoicemailCarrierSetup = CompleteAiVoicemailCarrierSetup(
                        app = app,
                        activity = this,
                        accountSnapshot = accountSnapshot,
                        aiVoicemailSetupStatusMessage = aiVoicemailSetupStatusMessage,
                        selectedAiVoicemailCarrierId = selectedAiVoicemailCarrierId,
                        aiVoicemailCarrierVerified = aiVoicemailCarrierVerified,
                        isAiVoicemailSetupFlowOpen = isAiVoicemailSetupFlowOpen,
                        showAiVoicemailCarrierChooser = showAiVoicemailCarrierChooser,
                        detectedAiVoicemailCarrierId = detectedAiVoicemailCarrierId,
                        awaitingAiVoicemailSetupResult = awaitingAiVoicemailSetupResult,
                        showAiVoicemailSetupResultDialog = showAiVoicemailSetupResultDialog,
                        defaultDialerRoleGranted = defaultDialerRoleGranted,
                        callPhonePermissionGranted = callPhonePermissionGranted,
                    ),
                    isAiVoicemailSetupFlowOpen = isAiVoicemailSetupFlowOpen,
                    showAiVoicemailCarrierChooser = showAiVoicemailCarrierChooser,
                    aiVoicemailSetupStatusMessage = aiVoicemailSetupStatusMessage,
                    showAiVoicemailSetupResultDialog = showAiVoicemailSetupResultDialog,
                    contactQuery = contactQuery,
                    selectedTab = selectedTab,
                    unseenRecentCount = unseenRecentCount,
                    refreshRecentSummaries = refreshRecentSummaries,
                    startAiCallbackFromSummary = startAiCallbackFromSummary,
                    requestedSummaryOpenToken = requestedSummaryOpenToken.intValue,
                    activeCallState = activeCallState,
                    focusManager = LocalFocusManager.current,
                    keyboardController = LocalSoftwareKeyboardController.current!!,
                    createContactLauncher = createContactLauncher,
                    isLaunchingContactEditor = isLaunchingContactEditor,
                    defaultDialerRoleGranted = defaultDialerRoleGranted,
                    callScreeningRoleGranted = callScreeningRoleGranted,
                    contactsPermissionGranted = contactsPermissionGranted,
                    notificationsPermissionGranted = notificationsPermissionGranted,
                    callPhonePermissionGranted = callPhonePermissionGranted,
                    aiAssistEnabled = aiAssistEnabled,
                    selectedAiCharacterId = selectedAiCharacterId,
                    incomingCallBackgroundPrompt = incomingCallBackgroundPrompt,
                    incomingCallBackgroundUpdatedAt = incomingCallBackgroundUpdatedAt,
                    incomingCallBackgroundImagePath = incomingCallBackgroundImagePath,
                    isIncomingCallBackgroundGenerationInProgress = isIncomingCallBackgroundGenerationInProgress,
                    incomingCallBackgroundStatusMessage = incomingCallBackgroundStatusMessage,
                    signedInEmail = signedInEmail,
                    liveCredits = liveCredits,
                    isAccountSyncInProgress = isAccountSyncInProgress,
                    accountStatusMessage = accountStatusMessage,
                    accountSnapshot = accountSnapshot,
                    selectedAiVoicemailCarrierId = selectedAiVoicemailCarrierId,
                    aiVoicemailCarrierVerified = aiVoicemailCarrierVerified,
                    isDetectingAiVoicemailCarrier = isDetectingAiVoicemailCarrier,
                    detectedAiVoicemailCarrierId = detectedAiVoicemailCarrierId,
                    googleSignInLauncher = googleSignInLauncher,
                    googleSignInClient = googleSignInClient,
                    app = app,
                    defaultDialerRoleLauncher = defaultDialerRoleLauncher,
                    callScreeningRoleLauncher = callScreeningRoleLauncher,
                    contactsPermissionLauncher = contactsPermissionLauncher,
                    notificationsPermissionLauncher = notificationsPermissionLauncher,
                    callPhonePermissionLauncher = callPhonePermissionLauncher,
                    contacts = contacts,
                    contactsLoading = contactsLoading,
                    recentEvents = recentEvents,
                    recentSummaries = recentSummaries,
                    summariesLoading = summariesLoading,
                    summariesStatusMessage = summariesStatusMessage,
                    activeSummaryActionHandoffId = activeSummaryActionHandoffId,
                    requestedSummaryHandoffIdForRecents = requestedSummaryHandoffIdForRecents,
                )()
            }
        }
    }

    /**
     * A notification or the system dialer can hand this running activity a new intent: a summary
     * to open, or a number to dial.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one.
        setIntent(intent)
        // A blank id changes nothing, as at the start (OpenRequestedSummary).
        requestedSummaryHandoffIdFrom(intent)?.takeIf { it.isNotBlank() }?.let { handoffId ->
            requestedSummaryHandoffId.value = handoffId
            // Bumped even when the id repeats, so the keyed effect runs again.
            requestedSummaryOpenToken.intValue += 1
        }
        // Only ACTION_DIAL tel: intents match. Their number replaces the keypad text, and the
        // keypad tab is shown.
        dialedNumberFrom(intent)?.let { number ->
            dialedNumber.value = number
            selectedTab.value = PhoneTab.KEYPAD
        }
    }

    /**
     * Coming back after a carrier code was dialed, the user says whether the carrier confirmed it.
     */
    override fun onResume() {
        super.onResume()
        // Cleared before the dialog is raised, so a later resume does not raise it again.
        if (awaitingAiVoicemailSetupResult.value) {
            awaitingAiVoicemailSetupResult.value = false
            showAiVoicemailSetupResultDialog.value = true
        }
    }

    /**
     * Maps a missing RoleManager to false through == true.
     */
    fun isRoleHeld(role: String): Boolean =
        getSystemService(RoleManager::class.java)?.isRoleHeld(role) == true

    fun isNotificationPermissionGranted(): Boolean = CallbackCandidateNotifier.canPostNotifications(this)

    /**
     * Checked at call time rather than cached.
     */
    fun hasCallPhonePermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED

    fun placeCall(number: String) {
        // Uri.fromParts encodes the number. ACTION_CALL without CALL_PHONE throws
        // SecurityException, which startSafely turns into a toast.
        startSafely(Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)))
    }

    /**
     * Carrier codes hold * and #, which must be encoded in a tel: URI. Without the dialer role and
     * the call permission the system dialer opens with the code filled in instead.
     */
    fun openDialCode(code: String, dialDirectly: Boolean) {
        val action = if (dialDirectly) Intent.ACTION_CALL else Intent.ACTION_DIAL
        // Uri.encode keeps * but escapes #, so "*86#" becomes "tel:*86%23".
        startSafely(Intent(action, Uri.parse("tel:" + Uri.encode(code))))
    }

    /**
     * Dials a carrier code again from the setup result dialog; the dialog asks once more when the
     * user comes back.
     */
    fun placeAiVoicemailDetectionCall(dialString: String, defaultDialerRoleGranted: Boolean, callPhonePermissionGranted: Boolean) {
        // Set before the dialer opens, so the onResume that follows the return shows the result
        // dialog. When startSafely only shows a toast, the flag stays set until the next resume.
        awaitingAiVoicemailSetupResult.value = true
        openDialCode(dialString, defaultDialerRoleGranted && callPhonePermissionGranted)
    }

    fun openUrl(url: String) {
        // Opens the URL in whichever app handles ACTION_VIEW for it.
        startSafely(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun openSystemContacts() {
        startSafely(Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI))
    }

    fun reopenCallScreen() {
        // Uses startActivity directly, so any exception it throws is not caught here.
        startActivity(ActiveCallActivity.intent(this))
    }

    private fun startSafely(intent: Intent) {
        // Only ActivityNotFoundException and SecurityException become toasts; other exceptions
        // propagate to the caller.
        try {
            startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            Toast.makeText(this, "No app on this phone can open that.", Toast.LENGTH_LONG).show()
        } catch (error: SecurityException) {
            Toast.makeText(this, "CallGuard isn't allowed to do that yet.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns null when the intent or the extra is missing.
     */
    private fun requestedSummaryHandoffIdFrom(intent: Intent?): String? =
        intent?.getStringExtra(DialerNavigationExtras.EXTRA_OPEN_SUMMARY_HANDOFF_ID)

    /**
     * Returns the tel: number only for ACTION_DIAL. For example, ACTION_VIEW with tel:555 gives
     * null, and so does ACTION_DIAL without data.
     */
    private fun dialedNumberFrom(intent: Intent?): String? =
        intent?.takeIf { it.action == Intent.ACTION_DIAL && it.data?.scheme == "tel" }?.data?.schemeSpecificPart
}
