/*
 * Stores the server host string exactly as given, with no trimming or checks.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setServerHost(host: String) {
    this[UserPreferencesDataStore.Keys.SERVER_HOST] = host
}
