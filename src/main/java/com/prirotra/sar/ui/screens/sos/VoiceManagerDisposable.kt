/*
 * Compose disposable-effect result that destroys the given voice recognition manager when the
 * effect leaves composition or restarts.
 */
package com.prirotra.sar.ui.screens.sos

import androidx.compose.runtime.DisposableEffectResult
import com.prirotra.sar.service.VoiceRecognitionManager

class VoiceManagerDisposable(
    private val voiceManager: VoiceRecognitionManager
) : DisposableEffectResult {
    override fun dispose() {
        voiceManager.destroy()
    }
}
