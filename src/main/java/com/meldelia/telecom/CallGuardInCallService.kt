// Call.state is deprecated from Android 12, but Call.Details.state doesn't exist on Android 10, the
// oldest release the app runs on.
@file:Suppress("DEPRECATION")

package com.meldelia.telecom

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import com.meldelia.CallGuardApplication
import com.meldelia.data.screening.CallDirection
import com.meldelia.data.screening.CallEvent
import com.meldelia.data.screening.CallEventStore
import com.meldelia.ui.screen.ActiveCallActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The service telecom binds while the app is the default dialer: it passes each call and the audio
 * state to ActiveCallManager, opens the call screen for a new call, keeps the ongoing-call
 * notification and writes each call's CallEvent when it ends.
 */
class CallGuardInCallService : InCallService() {
    private val scope = MainScope()
    private val notificationManager get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private lateinit var recorder: CallEventRecorder

    override fun onCreate() {
        super.onCreate()
        val container = (application as CallGuardApplication).container
        recorder = CallEventRecorder(container.callEventStore)
        // A call may start the process before the dialer ever ran: the last known balance decides
        // whether the AI can be offered until the dialer refreshes the account.
        val isSignedIn = container.authRepository.isSignedIn
        ActiveCallManager.refreshAiAvailability(
            showWarning = isSignedIn,
            remainingCredits = if (isSignedIn) container.creditRepository.getCredits() else 0,
        )
        ActiveCallManager.attach(this)
        scope.launch {
            ActiveCallManager.uiState
                // Only the caller and the call's state are shown, so other changes don't re-post it.
                .map { state -> if (state.isVisible) (state.contactName ?: state.phoneNumber) to state.stateLabel else null }
                .distinctUntilChanged()
                .collect { shown -> if (shown == null) cancelNotification() else showNotification(shown.first, shown.second) }
        }
    }

    override fun onCallAdded(call: Call) {
        ActiveCallManager.onCallAdded(call)
        recorder.track(call)
        startActivity(ActiveCallActivity.intent(this))
    }

    override fun onCallRemoved(call: Call) {
        recorder.finish(call)
        ActiveCallManager.onCallRemoved(call)
    }

    // Deprecated from Android 14 for call endpoints, yet still reported on every release the app runs on.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCallAudioStateChanged(audioState: CallAudioState) {
        ActiveCallManager.onAudioStateChanged(audioState)
    }

    override fun onCanAddCallChanged(canAddCall: Boolean) {
        ActiveCallManager.onCanAddCallChanged()
    }

    override fun onDestroy() {
        ActiveCallManager.detach(this)
        scope.cancel()
        cancelNotification()
        super.onDestroy()
    }

    private fun showNotification(title: String, text: String) {
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Ongoing call", NotificationManager.IMPORTANCE_LOW),
        )
        val returnToCall = PendingIntent.getActivity(
            this,
            0,
            ActiveCallActivity.intent(this),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(returnToCall)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .build()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID)
    }

    private companion object {
        const val CHANNEL_ID = "ongoing_call"
        const val NOTIFICATION_ID = 1001
    }
}

/**
 * Writes one CallEvent per call when it ends. An incoming call that never became active is missed;
 * the duration counts from when it did.
 */
internal class CallEventRecorder(private val store: CallEventStore) {
    private val answeredAtMillis = HashMap<Call, Long>()

    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) = noteAnswered(call, state)
    }

    fun track(call: Call) {
        noteAnswered(call, call.state)
        call.registerCallback(callback)
    }

    fun finish(call: Call) {
        call.unregisterCallback(callback)
        val answeredAt = answeredAtMillis.remove(call)
        val details = call.details
        // A conference only gathers calls that each get their own event; the AI's line belongs to
        // the handed-off call's.
        if (details.hasProperty(Call.Details.PROPERTY_CONFERENCE) || ActiveCallManager.isAiLeg(call)) return
        val direction = when {
            details.callDirection == Call.Details.DIRECTION_OUTGOING -> CallDirection.OUTGOING
            answeredAt == null -> CallDirection.MISSED
            else -> CallDirection.INCOMING
        }
        store.record(
            CallEvent(
                id = details.eventId(),
                phoneNumber = details.phoneNumber(),
                contactName = details.displayName(),
                direction = direction,
                timestampMillis = details.creationTimeMillis,
                durationSeconds = answeredAt?.let { (System.currentTimeMillis() - it) / 1000 } ?: 0,
            ),
        )
    }

    private fun noteAnswered(call: Call, state: Int) {
        if (state == Call.STATE_ACTIVE) answeredAtMillis.putIfAbsent(call, System.currentTimeMillis())
    }
}
