package com.meldelia

import com.meldelia.data.handoff.CallbackCandidateNotifier

/**
 * Returns the Int from pollAndShow. The trailing 10 is passed by position as its last argument.
 */
internal suspend fun recentSummariesFollowUp(
    activity: DialerActivity,
    app: CallGuardApplication
): Int = CallbackCandidateNotifier.pollAndShow(
    context = activity,
    appPreferences = app.container.appPreferences,
    authRepository = app.container.authRepository,
    aiHandoffRepository = app.container.aiHandoffRepository,
    10,
)
