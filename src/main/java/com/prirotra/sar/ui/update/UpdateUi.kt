package com.prirotra.sar.ui.update

import com.prirotra.sar.data.update.UpdateInfo
import java.io.File

/** What the update dialog should show right now. */
sealed interface UpdateUi {
    /** Nothing pending - no dialog on screen. */
    data object None : UpdateUi

    /** A newer release exists and nothing is downloading yet. */
    data class Offer(val info: UpdateInfo) : UpdateUi

    /** Bytes are coming down. */
    data class Downloading(val info: UpdateInfo, val percent: Int) : UpdateUi

    /** Downloaded, but the user hasn't allowed installs from this app yet. */
    data class NeedsPermission(val info: UpdateInfo, val file: File) : UpdateUi

    /** Downloaded and installs are allowed. */
    data class Install(val file: File) : UpdateUi

    /** The download failed. */
    data class Failed(val info: UpdateInfo, val reason: String) : UpdateUi
}
