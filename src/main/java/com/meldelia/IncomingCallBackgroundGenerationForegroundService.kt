/*
 * Keeps the process in the foreground with a silent, ongoing, low-importance notification while
 * app wallpaper generation finishes. Callers use start and stop in the companion. start goes
 * through startForegroundService, and onStartCommand answers by calling startForeground on the
 * channel that onCreate has already created. The service does no work of its own and cannot be
 * bound.
 */
package com.meldelia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class IncomingCallBackgroundGenerationForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The channel must exist before onStartCommand posts a notification on it.
     */
    override fun onCreate() {
        super.onCreate()
        ensureNotificationChannel()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // This runs on each start command, because after startForegroundService the system expects
        // startForeground to be called promptly.
        startForeground(
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("CallGuard")
                .setContentText("Generating app wallpaper...")
                .setOngoing(true)
                .setSilent(true)
                .build(),
        )
        // If the system kills the service, it does not recreate it, so it must be started again.
        return START_NOT_STICKY
    }

    private fun ensureNotificationChannel() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        notificationManager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "CallGuard background work",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Keeps CallGuard alive while app wallpaper generation finishes."
                setShowBadge(false)
            },
        )
    }

    companion object {
        private const val CHANNEL_ID = "callguard_background_generation"
        /**
         * Because the ID is fixed, repeated starts replace the same notification.
         */
        private const val NOTIFICATION_ID = 4107

        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, IncomingCallBackgroundGenerationForegroundService::class.java),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, IncomingCallBackgroundGenerationForegroundService::class.java))
        }
    }
}
