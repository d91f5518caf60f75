/*
 * Decodes one server message by its type, publishes it on the client's message flow, and then
 * publishes any operator a chat history carries as a second emission.
 */
package com.prirotra.sar.data.remote

import kotlinx.serialization.json.JsonObject

internal suspend fun parseAndEmitBody(type: String, json: JsonObject, client: PrirotraClient) {
    val msg = ServerMessage.fromJson(type, json)
    client._messages.emit(msg)
    // A chat history may carry the currently connected operator; emit it as its own message.
    if (msg is ServerMessage.ChatHistory) {
        val operator = msg.operator
        if (operator != null) {
            client._messages.emit(operator)
        }
    }
}
