/*
 * The application class: Hilt's entry point for the app. On start it creates the notification
 * channels the services post to, the SOS alert channel and the gesture keep-alive channel.
 */
package com.prirotra.sar

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.prirotra.sar.ui.i18n.tr
import dagger.hilt.android.HiltAndroidApp

/**
 * The Hilt application; its only own work is creating the notification channels.
 */
@HiltAndroidApp(Application::class)
class PrirotraApp : Hilt_PrirotraApp() {

    override fun onCreate() {
        super.onCreate()
        // The channels the services post to: the SOS alert and the gesture keep-alive.
        val gestureChannel = NotificationChannel(
            "gesture_service",
            tr("Gesturi SOS"),
            NotificationManager.IMPORTANCE_LOW,
        ).apply { setShowBadge(false) }
        getSystemService(NotificationManager::class.java)?.createNotificationChannels(
            listOf(
                NotificationChannel(
                    "sos_alerts",
                    tr("Alerte SOS"),
                    NotificationManager.IMPORTANCE_HIGH,
                ),
                gestureChannel,
            )
        )
    }
}
