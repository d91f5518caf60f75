/*
 * Connection phases, from disconnected through connecting to connected.
 */
package com.prirotra.sar.data.remote

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
