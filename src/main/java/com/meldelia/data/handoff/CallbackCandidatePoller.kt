package com.meldelia.data.handoff

import android.content.Context
import android.util.Log
import com.meldelia.data.auth.AuthRepository
import com.meldelia.data.prefs.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Polls for callback candidates in the background for as long as the app process lives, so they
 * are notified even while the dialer is closed.
 */
class CallbackCandidatePoller(
    private val context: Context,
    private val appPreferences: AppPreferences,
    private val authRepository: AuthRepository,
    private val aiHandoffRepository: AiHandoffRepository,
    private val intervalMillis: Long = DEFAULT_INTERVAL_MILLIS,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /**
     * Starting twice keeps the one loop already running.
     */
    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                pollOnce()
                delay(intervalMillis)
            }
        }
    }

    /**
     * Skipped while signed out. A failed round is only logged, so the next one still runs.
     */
    internal fun pollOnce(): Int {
        if (!authRepository.isSignedIn) return 0
        return try {
            CallbackCandidateNotifier.pollAndShow(context, appPreferences, authRepository, aiHandoffRepository, POLL_LIMIT)
        } catch (error: Exception) {
            Log.w(TAG, "Callback candidate poll failed", error)
            0
        }
    }

    private companion object {
        const val TAG = "CallbackCandidatePoller"
        const val DEFAULT_INTERVAL_MILLIS = 15 * 60 * 1000L
        const val POLL_LIMIT = 10
    }
}
