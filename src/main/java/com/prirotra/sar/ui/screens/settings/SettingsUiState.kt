/*
 * Holds one immutable snapshot of everything the settings screen shows: profile, gesture toggles,
 * server address and connection status, user preferences and profile-photo state. All fields have
 * defaults, so a bare constructor gives a usable initial screen.
 */
package com.prirotra.sar.ui.screens.settings

import com.prirotra.sar.data.model.GestureType
import com.prirotra.sar.data.model.UserProfile
import com.prirotra.sar.data.remote.ConnectionState
import java.io.File

/**
 * The gesture map gets a key for every GestureType entry, each set to false, so every gesture
 * starts disabled and a lookup never misses. Being a data class, it can be changed field by field
 * with copy().
 */
data class SettingsUiState(
    val profile: UserProfile = UserProfile(),
    val gestureSettings: Map<GestureType, Boolean> = GestureType.entries
        .associateWith { false },
    val isEditingProfile: Boolean = false,
    val isSaving: Boolean = false,

    // IP-ul și portul serverului + statusul conexiunii, pentru afișare în Settings.
    val serverHost: String = "",
    val serverPort: Int = 14551,
    val serverWsUrl: String = "",
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,

    // Setări utilizator
    val countdownSeconds: Int = 10,
    val language: String = "ro",
    val soundEnabled: Boolean = true,
    val darkTheme: Boolean = true,

    // Starea pozei de profil:
    //   photoFile: null = nu există poză → afișează placeholder.
    //   photoFile: File = fișierul pentru preview.
    //   photoVersion: versiunea pozei, folosită pentru reîmprospătarea preview-ului.
    //   photoBusy: operație în curs pe poză.
    //   statusMessage: mesaj one-shot pentru UI.
    val photoFile: File? = null,
    val photoVersion: Int = 0,
    val photoBusy: Boolean = false,
    val statusMessage: String? = null,
)
