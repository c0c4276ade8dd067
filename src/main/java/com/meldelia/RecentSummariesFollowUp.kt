package com.meldelia

import com.meldelia.data.handoff.CallbackCandidateNotifier

/**
 * Returns the Int from pollAndShow.
 */
internal suspend fun recentSummariesFollowUp(
    activity: DialerActivity,
    app: CallGuardApplication
): Int = CallbackCandidateNotifier.pollAndShow(
    context = activity,
    appPreferences = app.container.appPreferences,
    authRepository = app.container.authRepository,
    aiHandoffRepository = app.container.aiHandoffRepository,
    limit = 10,
)
