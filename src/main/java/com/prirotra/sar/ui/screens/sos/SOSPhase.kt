/*
 * Lists the two SOS states: pending and active.
 */
package com.prirotra.sar.ui.screens.sos

enum class SOSPhase { PENDING, ACTIVE }
