/*
 * Creates one instance of each repository and manager when constructed and hands the same
 * instances to the objects that need them. Kotlin runs these initializers top to bottom, so each
 * dependency has to be declared above the property that takes it.
 */
package com.meldelia

import android.app.Application
import com.meldelia.data.auth.CallGuardAccountRepository
import com.meldelia.data.auth.PreferencesAuthRepository
import com.meldelia.data.background.IncomingCallBackgroundRepository
import com.meldelia.data.contacts.ContactsRepository
import com.meldelia.data.credits.PreferencesCreditRepository
import com.meldelia.data.handoff.AiHandoffRepository
import com.meldelia.data.handoff.AiUsageMeteringManager
import com.meldelia.data.handoff.CallbackCandidatePoller
import com.meldelia.data.prefs.AppPreferences
import com.meldelia.data.screening.CallEventStore

/**
 * Top-level dependency graph for the production app.
 *
 * [AppContainer] builds the shared repositories and managers from the
 * [Application] context and exposes them in one place.
 */
class AppContainer(application: Application) {
    /**
     * The account, incoming-call background, handoff and poller objects below all receive this one
     * preferences instance.
     */
    val appPreferences = AppPreferences(application)
    /**
     * Passed to the background repository, handoff repository and poller, so all three use the
     * same auth state.
     */
    val authRepository = PreferencesAuthRepository(application)
    val creditRepository = PreferencesCreditRepository(application)
    val accountRepository = CallGuardAccountRepository(appPreferences)
    val incomingCallBackgroundRepository =
        IncomingCallBackgroundRepository(application, appPreferences, authRepository)
    val contactsRepository = ContactsRepository(application)
    val callEventStore = CallEventStore(application)
    /**
     * Both the metering manager and the poller take this instance, so it must stay declared above
     * them.
     */
    val aiHandoffRepository = AiHandoffRepository(appPreferences, authRepository)
    val aiUsageMeteringManager = AiUsageMeteringManager(
        creditRepository = creditRepository,
        aiHandoffRepository = aiHandoffRepository,
    )
    val callbackCandidatePoller = CallbackCandidatePoller(
        context = application,
        appPreferences = appPreferences,
        authRepository = authRepository,
        aiHandoffRepository = aiHandoffRepository,
    )
}
