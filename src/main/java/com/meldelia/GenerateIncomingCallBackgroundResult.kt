/*
 * Suspends while the app container's background repository generates from the prompt. The prompt
 * is passed as given, and the repository result is returned unchanged.
 */
package com.meldelia

import com.meldelia.data.background.IncomingCallBackgroundGenerateResult

internal suspend fun generateIncomingCallBackgroundResult(
    app: CallGuardApplication,
    trimmedPrompt: String,
): IncomingCallBackgroundGenerateResult = app.container.incomingCallBackgroundRepository.generate(trimmedPrompt)
