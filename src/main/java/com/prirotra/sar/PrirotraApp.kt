package com.prirotra.sar

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.prirotra.sar.ui.i18n.tr
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class PrirotraApp : Hilt_PrirotraApp() {

    override fun onCreate() {
        super.onCreate()
        // The channels the services post to: the SOS alert and the gesture keep-alive.
        val gestureChannel = NotificationChannel("gesture_service", tr("Gesturi SOS"), NotificationManager.IMPORTANCE_LOW)
            .apply { setShowBadge(false) }
        getSystemService(NotificationManager::class.java)?.createNotificationChannels(
            listOf(NotificationChannel("sos_alerts", tr("Alerte SOS"), NotificationManager.IMPORTANCE_HIGH), gestureChannel)
        )
    }
}
