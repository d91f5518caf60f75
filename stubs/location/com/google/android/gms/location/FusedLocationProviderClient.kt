/*
 * Stand-in for Play services' fused location client (com.google.android.gms:play-services-location).
 * Play services is absent on this host, where the real client's tasks never complete, so this keeps
 * only the members the app calls and serves them from android.location.LocationManager: a run or a
 * test feeds a position through the platform (e.g. Robolectric's ShadowLocationManager).
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {

    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The newest fix any provider still holds, or null. */
    val lastLocation: Task<Location?>
        get() = Tasks.forResult(
            manager.getProviders(true)
                .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time }
        )

    /**
     * The next fix of the first enabled provider (GPS, then network); stays pending until one
     * comes. The fix completes the task on the thread that delivers it, so an awaiting caller needs no
     * free main looper.
     */
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location?> {
        val source = TaskCompletionSource<Location?>()
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) } ?: return Tasks.forResult(null)
        val signal = CancellationSignal()
        token?.onCanceledRequested { signal.cancel() }
        manager.getCurrentLocation(provider, signal, Runnable::run) { source.trySetResult(it) }
        return source.task
    }
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
