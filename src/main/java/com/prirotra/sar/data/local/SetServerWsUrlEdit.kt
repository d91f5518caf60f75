/*
 * A suspending edit for MutablePreferences that stores the given url under Keys.SERVER_WS_URL and
 * replaces any earlier value.
 */
package com.prirotra.sar.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.prirotra.sar.data.local.UserPreferencesDataStore.Keys

private class SetServerWsUrlEdit(private val url: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[Keys.SERVER_WS_URL] = url
    }
}
