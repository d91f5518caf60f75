/*
 * Lists the three call states: no call, ringing, and in a call.
 */
package com.prirotra.sar.ui.screens.sos

enum class CallPhase { NONE, RINGING, IN_CALL }
