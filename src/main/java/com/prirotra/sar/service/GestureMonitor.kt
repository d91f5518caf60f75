/*
 * Process-wide observable state that SOSAccessibilityService writes and other code can collect:
 * service liveness, key-down count, current pair count, last key label.
 */
package com.prirotra.sar.service

/**
 * Singleton — actualizat de SOSAccessibilityService.
 */
object GestureMonitor {
    val serviceAlive  = kotlinx.coroutines.flow.MutableStateFlow(false)
    val keyEvents     = kotlinx.coroutines.flow.MutableStateFlow(0)
    val pairs         = kotlinx.coroutines.flow.MutableStateFlow(0)   // număr perechi Vol+/Vol- simultane
    val lastKey       = kotlinx.coroutines.flow.MutableStateFlow("")
}
