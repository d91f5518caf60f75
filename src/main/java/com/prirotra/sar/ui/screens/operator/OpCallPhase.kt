/*
 * Fixed set of call phases, from NONE through two ringing states to IN_CALL.
 */
package com.prirotra.sar.ui.screens.operator

enum class OpCallPhase { NONE, RINGING_OUT, RINGING_IN, IN_CALL }
