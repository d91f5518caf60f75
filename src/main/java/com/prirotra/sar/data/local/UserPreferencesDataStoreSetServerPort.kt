/*
 * Stores the server port integer under SERVER_PORT exactly as passed.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setServerPort(port: Int) {
    this[UserPreferencesDataStore.Keys.SERVER_PORT] = port
}
