/*
 * Serializes a JSON object and sends it over the WebSocket when one is set, or otherwise as one
 * line on the writer; with neither, nothing is sent.
 */
package com.prirotra.sar.data.remote

import android.util.Log
import kotlinx.serialization.json.JsonObject

private suspend fun sendJsonBody(json: JsonObject, client: PrirotraClient) {
    val text = json.toString()
    try {
        val ws = client.webSocket
        if (ws != null) {
            client.webSocket?.send(text)
        } else {
            val w = client.writer
            if (w != null) {
                w.write(text)
                // The newline marks where the message ends on the line-based stream.
                w.write("\n")
                w.flush()
            }
        }
    } catch (e: Exception) {
        Log.e("PrirotraClient", "Send failed: ${e.message}")
        // A failed send marks the connection as disconnected, and with auto-reconnect on it
        // schedules a reconnect, passing whether a host is known.
        client._connectionState.value = ConnectionState.DISCONNECTED
        if (client.autoReconnect) {
            client.scheduleReconnect(client.currentHost.isNotBlank())
        }
    }
}
