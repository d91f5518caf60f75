/*
 * Keeps one process-wide language code; @Volatile makes each write visible to all threads.
 */
package com.prirotra.sar.ui.i18n

/**
 * App language code.
 */
object Lang {
    @Volatile var code: String = "ro"
}

/** The same composition local as LocalLang (the translated Text reads it). */
val localLang: androidx.compose.runtime.ProvidableCompositionLocal<String> get() = LocalLang
