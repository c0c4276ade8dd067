package com.meldelia

import com.meldelia.data.handoff.AiCallSummaryRecord

/**
 * This is not a suspend function, so RefreshRecentSummariesSync calls it inside Dispatchers.IO.
 */
internal fun LoadRecentSummaries(app: CallGuardApplication): List<AiCallSummaryRecord> = app.container.aiHandoffRepository.fetchRecentSummaries(
    limit = 25,
)
