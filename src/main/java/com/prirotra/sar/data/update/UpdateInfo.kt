package com.prirotra.sar.data.update

/**
 * A newer release offered by the server.
 *
 * @property versionCode positive build number of the release.
 * @property url absolute APK download URL (a relative server path is resolved against the
 * server base by [parseUpdateInfo]).
 * @property sha256 expected SHA-256 of the APK; empty when the server doesn't provide one.
 */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val notes: String,
    val sha256: String,
    val sizeBytes: Long,
    val url: String,
)
