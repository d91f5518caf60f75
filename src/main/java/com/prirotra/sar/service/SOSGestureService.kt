/*
 * A foreground service whose only work is keeping an ongoing, silent notification up; the key
 * gestures themselves are handled by SOSAccessibilityService. start and stop wrap the context
 * calls, and startIfEnabled reads the saved gesture map once and starts the service only if at
 * least one gesture is on.
 */
package com.prirotra.sar.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.prirotra.sar.MainActivity
import com.prirotra.sar.data.local.UserPreferencesDataStore
import com.prirotra.sar.ui.i18n.tr
import kotlinx.coroutines.flow.first

/**
 * Serviciu foreground de tip keepalive.
 *
 * Gesturile de volum sunt detectate prin SOSAccessibilityService.
 */
class SOSGestureService : Service() {

    companion object {
        private const val TAG = "SOSGestureService"
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            context.startForegroundService(Intent(context, SOSGestureService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SOSGestureService::class.java))
        }

        /** Starts the service if any gesture is enabled. */
        suspend fun startIfEnabled(context: Context) {
            val ds = UserPreferencesDataStore(context)
            val settings = ds.gestureSettings.first()
            // An empty map makes any return false, so nothing starts.
            if (settings.values.any { it }) start(context)
        }
    }

    override fun onCreate() {
        super.onCreate()
        startForegroundNotification()
        Log.d(TAG, "SOSGestureService started (keepalive only)")
    }

    private fun startForegroundNotification() {
        // Request code 0 and no action, so tapping the notification only opens MainActivity.
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, "gesture_service")
            .setContentTitle(tr("PRIROTRA Activ"))
            .setContentText(tr("Volum + și − simultan × 5 → SOS"))
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setSilent(true)
            .build()
        // Called from onCreate so that a service started with startForegroundService enters the
        // foreground promptly, as the system requires.
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service after it is killed, passing a null
     * intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "SOSGestureService stopped")
    }
}
