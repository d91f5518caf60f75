/*
 * The app's one Preferences DataStore. Every UserPreferencesDataStore of the process reads and
 * writes through it: DataStore allows a single active instance per file.
 */
package com.prirotra.sar.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")
