package com.alteria.app.protocol

import com.alteria.app.data.WireJson
import com.alteria.app.data.obj
import com.alteria.app.data.s
import com.alteria.app.data.str
import com.alteria.app.remote.RoveConnection
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One JSON WebSocket, opened directly or through a Rove connection's host socket. Replies to
 * [call] are matched by id; every other frame goes to onMessage with its running number.
 * onClosed is called once when the link is lost, never after [close].
 */
class SocketChannel(
    private val http: OkHttpClient,
    private val onMessage: (IndexedValue<JsonObject>) -> Unit,
    private val onClosed: (String) -> Unit,
    private val rove: RoveConnection? = null,
) {
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JsonElement>>()
    private val ids = AtomicLong()
    private val closed = AtomicBoolean()
    private var frames = 0
    private var socket: WebSocket? = null

    /** Returns once the socket is open; throws IOException when it cannot be opened. */
    suspend fun open(request: Request) {
        if (rove != null) return rove.open(::receive, ::lost)
        val opened = CompletableDeferred<Unit>()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { opened.complete(Unit) }

            override fun onMessage(webSocket: WebSocket, text: String) { receive(text) }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val message = response?.let { "连接失败（HTTP ${it.code}）" } ?: t.message?.let { "连接已断开：$it" } ?: "连接已断开"
                // Before open this fails open(); afterwards it is a lost link.
                if (!opened.completeExceptionally(IOException(message, t))) lost(message)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { lost(reason.ifBlank { "连接已关闭" }) }
        })
        opened.await()
    }

    /** Sends one JSON text frame; throws IOException when the socket is gone. */
    fun send(value: JsonObject) {
        val text = value.toString()
        if (rove != null) rove.sendSocket(text)
        else if (socket?.send(text) != true) throw IOException("连接已关闭")
    }

    /** JSON-RPC request: the reply's result, or RpcException for its error. */
    suspend fun call(method: String, params: JsonObject): JsonElement {
        val id = ids.incrementAndGet()
        val reply = CompletableDeferred<JsonElement>()
        // Registered before sending, so a fast reply finds it.
        pending[id.toString()] = reply
        try {
            send(obj("id" to id, "method" to method, "params" to params))
            return reply.await()
        } finally {
            pending.remove(id.toString())
        }
    }

    private fun receive(text: String) {
        val value = runCatching { WireJson.parseToJsonElement(text) as JsonObject }.getOrElse { return lost("收到无效数据") }
        // A reply has an id and a result or error but no method; one whose call is gone is dropped.
        val id = value["id"]
        if (id == null || value["method"] != null || (value["result"] == null && value["error"] == null)) {
            return onMessage(IndexedValue(frames++, value))
        }
        val waiter = pending.remove(id.s()) ?: return
        val error = value["error"] as? JsonObject
        if (error == null) waiter.complete(value["result"] ?: JsonNull)
        else waiter.completeExceptionally(RpcException((error["code"] as? JsonPrimitive)?.intOrNull, error.str("message").ifBlank { error.toString() }))
    }

    private fun lost(message: String) {
        if (closed.getAndSet(true)) return
        pending.values.forEach { it.completeExceptionally(IOException(message)) }
        close()
        onClosed(message)
    }

    fun close() {
        closed.set(true)
        socket?.cancel()
        rove?.close()
        pending.values.forEach { it.cancel() }
        pending.clear()
    }
}
