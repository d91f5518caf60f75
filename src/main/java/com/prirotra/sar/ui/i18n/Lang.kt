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
