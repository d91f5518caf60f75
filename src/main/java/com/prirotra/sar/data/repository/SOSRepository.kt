/*
 * Gathers a location fix and profile data, then opens an SOS session on the server through
 * PrirotraClient. prefetch() can run ahead of sendSOS(): it warms the connection and stores fixes in
 * the shared prefetched/prefetchedAtMs pair through remember(). locationForAlert() reads that pair
 * before it tries a live fix. sendSOS() connects in user mode with a filtered profile map plus the
 * language, then posts the description as the first chat message. When the alert went out without
 * a location, deliverLateLocation() keeps looking and pushes the fix once one is found.
 */
package com.prirotra.sar.data.repository

import android.annotation.SuppressLint
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.firebase.auth.FirebaseAuth
import com.prirotra.sar.data.local.UserPreferencesDataStore
import com.prirotra.sar.data.model.SOSRequest
import com.prirotra.sar.data.model.UserProfile
import com.prirotra.sar.data.remote.PrirotraClient
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await

class SOSRepository(
    private val locationClient: FusedLocationProviderClient,
    private val prirotraClient: PrirotraClient,
    private val prefs: UserPreferencesDataStore
) {

    // Single live fix at high accuracy; null on any failure.
    @SuppressLint("MissingPermission")
    suspend fun getCurrentLocation(): Location? {
        return try {
            // await() suspends until the task completes; a failed task throws, and the catch turns
            // that into null, as it does for a missing location permission.
            locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token).await()
        } catch (e: Exception) {
            null
        }
    }

    // Last cached fix; null on any failure.
    private suspend fun lastKnownLocation(): Location? {
        return try {
            locationClient.lastLocation.await()
        } catch (e: Exception) {
            null
        }
    }

    // Location seeded by prefetch() and by every fix obtained later, with the time it was stored.
    @Volatile
    private var prefetched: Location? = null
    /**
     * Wall-clock milliseconds of the last remember(), compared against FRESH_MS in
     * locationForAlert().
     */
    @Volatile
    private var prefetchedAtMs: Long = 0L

    // Warms the server connection and seeds a location fix before the SOS is sent.
    suspend fun prefetch() = coroutineScope {
        // runCatching stops a warm-up failure from cancelling the sibling location job, and
        // coroutineScope returns only after both jobs end.
        launch { runCatching { prirotraClient.warmUp(prefs.serverWsUrl.first()) } }
        launch {
            lastKnownLocation()?.let { remember(it) }
            // The cached fix is stored first, so a location is available even if the live fix
            // takes longer than FIX_TIMEOUT_MS; a live fix then overwrites it.
            withTimeoutOrNull(FIX_TIMEOUT_MS) { getCurrentLocation() }?.let { remember(it) }
        }
    }

    private fun remember(loc: Location) {
        prefetched = loc
        prefetchedAtMs = System.currentTimeMillis()
    }

    // Location sent with the alert, in order:
    //   a prefetched fix younger than FRESH_MS
    //   a live fix obtained within FIX_TIMEOUT_MS
    //   any prefetched fix, whatever its age
    //   the last cached fix, or null
    private suspend fun locationForAlert(): Location? {
        // Example: a fix stored 30 s ago passes (30 000 < 90 000) and is returned without touching
        // GPS, while one stored 100 s ago falls through to a live request.
        prefetched?.takeIf { System.currentTimeMillis() - prefetchedAtMs < FRESH_MS }?.let { return it }
        withTimeoutOrNull(FIX_TIMEOUT_MS) { getCurrentLocation() }?.let {
            remember(it)
            return it
        }
        // Reached only after the live fix timed out or failed; a stale prefetched fix is preferred
        // over a fresh read of the cache.
        return prefetched ?: lastKnownLocation()?.also { remember(it) }
    }

    // Conecteaza in modul "user" si creeaza alerta pe server; socket-ul se deschide si fara locatie.
    suspend fun sendSOS(userProfile: UserProfile?, description: String = ""): Result<SOSRequest> {
        // This can take up to FIX_TIMEOUT_MS when there is no fresh prefetched fix.
        val location = locationForAlert()
        val request = SOSRequest(
            latitude = location?.latitude ?: 0.0,
            longitude = location?.longitude ?: 0.0,
            description = description,
            userProfile = userProfile,
            // Adevarat doar cand avem o locatie reala, nu coordonatele 0,0.
            hasLocation = location != null
        )

        return try {
            val wsUrl = prefs.serverWsUrl.first()
            // A missing or blank name falls back to the fixed label sent to the server.
            val name = userProfile?.fullName?.takeIf { it.isNotBlank() } ?: "Utilizator"

            // Limba aleasa in aplicatie se trimite serverului.
            val lang = prefs.language.first()

            // Profilul utilizatorului, fara campurile goale.
            val info: Map<String, String> = userProfile?.let {
                // Only the first emergency contact is sent; when there is none, its two keys are
                // blank and the filter drops them.
                val em = it.emergencyContacts.firstOrNull()
                mapOf(
                    "phone" to it.phoneNumber,
                    "blood_type" to it.bloodType,
                    "allergies" to it.allergies,
                    "conditions" to it.medicalConditions,
                    "medications" to it.medications,
                    "notes" to it.notes,
                    "emergency_name" to (em?.name ?: ""),
                    "emergency_phone" to (em?.phone ?: ""),
                    "date_of_birth" to it.dateOfBirth,
                    "gender" to it.gender,
                    "email" to (FirebaseAuth.getInstance().currentUser?.email ?: ""),
                    "full_name" to it.fullName,
                ).filterValues { v -> v.isNotBlank() }
            } ?: emptyMap()

            // Null coordinates are passed when no fix was found, so the session still opens; a
            // null id means the connection failed.
            val sosId = prirotraClient.connectAsUser(
                wsUrl, name, info + ("language" to lang),
                latitude = location?.latitude,
                longitude = location?.longitude
            )

            if (sosId != null) {
                // Trimite mesajul userului ca primul mesaj in chat (daca exista)
                if (request.description.trim().isNotBlank()) {
                    // The trimmed text is sent, so a description of only whitespace sends no chat
                    // message.
                    prirotraClient.sendChat(sosId, request.description.trim())
                }
                // With no location, the returned request keeps the 0.0 coordinates, and
                // hasLocation is what tells them apart from real ones.
                Result.success(request.copy(sosId = sosId))
            } else {
                Result.failure(Exception("Nu m-am putut conecta la server"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Waits up to LATE_FIX_TIMEOUT_MS for a location, retrying every 3 s, then sends it to the server.
    suspend fun deliverLateLocation() {
        val loc = withTimeoutOrNull(LATE_FIX_TIMEOUT_MS) {
            // Falls back to prefetched, which may be stale; the loop ends at the first non-null
            // value, or the timeout yields null and nothing is sent.
            var found: Location? = getCurrentLocation() ?: prefetched
            while (found == null) {
                delay(3_000)
                found = getCurrentLocation() ?: prefetched
            }
            found
        } ?: return
        remember(loc)
        // Send failures are ignored; the fix has already been kept by remember().
        runCatching { prirotraClient.sendLocation(loc.latitude, loc.longitude) }
    }

    suspend fun updateSOSDetails(description: String, sosId: String? = null) {
        try {
            // Any exception from the update is caught and dropped, so callers never see a failure.
            prirotraClient.sendSOSUpdate(description, sosId)
        } catch (e: Exception) { }
    }

    // Builds a single-line description from the request and the profile
    private fun buildServerDescription(request: SOSRequest, profile: UserProfile?): String {
        val parts = mutableListOf<String>()
        if (request.description.isNotBlank()) parts.add(request.description)
        profile?.let { p ->
            if (p.fullName.isNotBlank()) parts.add("Nume: ${p.fullName}")
            if (p.phoneNumber.isNotBlank()) parts.add("Telefon: ${p.phoneNumber}")
            if (p.bloodType.isNotBlank()) parts.add("Grupa sange: ${p.bloodType}")
            if (p.allergies.isNotBlank()) parts.add("Alergii: ${p.allergies}")
            if (p.medicalConditions.isNotBlank()) parts.add("Conditii medicale: ${p.medicalConditions}")
            if (p.medications.isNotBlank()) parts.add("Medicamente: ${p.medications}")
        }
        // Example: description "fell" plus blood type "A" gives "fell | Grupa sange: A"; blank
        // fields add nothing.
        return parts.joinToString(" | ")
    }

    /**
     * FIX_TIMEOUT_MS bounds each live fix attempt in prefetch() and locationForAlert();
     * LATE_FIX_TIMEOUT_MS bounds the whole retry loop, which allows at most about 40 waits of 3 s.
     */
    private companion object {
        /** Cat asteptam o locatie dupa ce alerta a plecat fara ea. */
        const val LATE_FIX_TIMEOUT_MS = 120_000L

        /** Cat asteptam un fix GPS proaspat inainte de a ne multumi cu ultimul cunoscut. */
        const val FIX_TIMEOUT_MS = 4_000L

        /** Varsta maxima a unei locatii pre-incarcate folosite direct in alerta: 90s. */
        const val FRESH_MS = 90_000L
    }
}
