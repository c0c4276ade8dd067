package com.meldelia

import com.meldelia.data.handoff.AiCallSummaryRecord

/**
 * This is not a suspend function, so refreshRecentSummariesSync calls it inside Dispatchers.IO.
 */
internal fun loadRecentSummaries(app: CallGuardApplication): List<AiCallSummaryRecord> = app.container.aiHandoffRepository.fetchRecentSummaries(
    limit = 25,
)
