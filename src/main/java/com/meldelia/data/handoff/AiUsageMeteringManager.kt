package com.meldelia.data.handoff

import android.os.SystemClock
import android.util.Log
import com.meldelia.data.credits.PreferencesCreditRepository
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reports how long the AI has been on a handed-off call, so the server can bill it by the minute:
 * one event when AI mode starts, one every [reportIntervalMillis] while it runs, and one when the
 * call ends. Each answer carries the balance left, which is stored for the rest of the app.
 */
class AiUsageMeteringManager(
    private val creditRepository: PreferencesCreditRepository,
    private val aiHandoffRepository: AiHandoffRepository,
    private val reportIntervalMillis: Long = 60_000L,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private class End(val reason: String, val elapsedSeconds: Int)

    // Completed by stop(); the running session's loop waits on it between reports.
    @Volatile
    private var endSignal: CompletableDeferred<End>? = null
    @Volatile
    private var startedAtMillis = 0L

    val isRunning: Boolean get() = endSignal?.isCompleted == false

    /** Starts metering one handoff; a session still running is ended first, as one call has one AI. */
    fun start(handoffId: String, meteringSessionId: String) {
        stop(REASON_REPLACED)
        val signal = CompletableDeferred<End>()
        val startedAt = SystemClock.elapsedRealtime()
        endSignal = signal
        startedAtMillis = startedAt
        scope.launch {
            report(handoffId, meteringSessionId, EVENT_STARTED, 0, null)
            while (true) {
                val end = withTimeoutOrNull(reportIntervalMillis) { signal.await() }
                if (end != null) {
                    report(handoffId, meteringSessionId, EVENT_ENDED, end.elapsedSeconds, end.reason)
                    break
                }
                report(handoffId, meteringSessionId, EVENT_HEARTBEAT, elapsedSecondsSince(startedAt), null)
            }
        }
    }

    /** Ends the running session; its last event carries the seconds up to this call. */
    fun stop(reason: String = REASON_CALL_ENDED) {
        val signal = endSignal ?: return
        // The time is taken now, not when the loop wakes, so the last event bills no extra time.
        signal.complete(End(reason, elapsedSecondsSince(startedAtMillis)))
    }

    private fun elapsedSecondsSince(startedAt: Long): Int =
        ((SystemClock.elapsedRealtime() - startedAt) / 1000L).toInt()

    private fun report(
        handoffId: String,
        meteringSessionId: String,
        eventType: String,
        elapsedSeconds: Int,
        reason: String?,
    ) {
        try {
            val billing = aiHandoffRepository.reportUsageEvent(
                handoffId = handoffId,
                meteringSessionId = meteringSessionId,
                eventType = eventType,
                aiModeElapsedSeconds = elapsedSeconds,
                reason = reason,
            )
            creditRepository.setCredits(billing.remainingCredits)
        } catch (error: Exception) {
            // A lost report is billed by the next one, which carries the full elapsed time, so
            // metering goes on.
            Log.w(TAG, "Usage event $eventType failed for handoff $handoffId", error)
        }
    }

    private companion object {
        const val TAG = "AiUsageMetering"
        const val EVENT_STARTED = "ai_mode_started"
        const val EVENT_HEARTBEAT = "ai_mode_heartbeat"
        const val EVENT_ENDED = "ai_mode_ended"
        const val REASON_CALL_ENDED = "call_ended"
        const val REASON_REPLACED = "replaced"
    }
}
