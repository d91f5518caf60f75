/*
 * Fixed set of three connection states: DISCONNECTED, CONNECTING and CONNECTED.
 */
package com.prirotra.sar.ui.screens.operator

enum class OpConnState { DISCONNECTED, CONNECTING, CONNECTED }
