/*
 * Forwards OkHttp WebSocket callbacks to PrirotraClient. On open the state becomes CONNECTED, text
 * frames go to parseAndEmit, and binary frames are emitted to _audioFrames. Each listener keeps
 * the generation it was created with.
 */
package com.prirotra.sar.data.remote

import android.util.Log
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Routes OkHttp WebSocket callbacks into [PrirotraClient]. Failure and close events
 * from stale connection generations are ignored.
 */
internal class PrirotraWebSocketListener(
    private val client: PrirotraClient,
    private val generation: Int,
) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        client._connectionState.value = ConnectionState.CONNECTED
        Log.d("PrirotraClient", "WS connected")
        // Launched on client.scope so the callback returns at once.
        client.scope.launch { client.sendIdentify() }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        client.parseAndEmit(text)
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        client.scope.launch {
            // The bytes are copied out of the ByteString into a new array before being emitted.
            client._audioFrames.emit(bytes.toByteArray())
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // A listener from an earlier connection stops here, so a replaced socket cannot mark the
        // current one disconnected or start a second reconnect.
        if (generation != client.wsGeneration) return
        Log.e("PrirotraClient", "WS failure: ${t.message}")
        client._connectionState.value = ConnectionState.DISCONNECTED
        if (client.autoReconnect) client.scheduleReconnect(false)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Answering the server's close frame lets onClosed follow.
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (generation != client.wsGeneration) return
        client._connectionState.value = ConnectionState.DISCONNECTED
        // A normal close also triggers a reconnect whenever autoReconnect is true.
        if (client.autoReconnect) client.scheduleReconnect(false)
    }
}
