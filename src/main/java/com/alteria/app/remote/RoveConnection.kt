/*
 * Opens an end-to-end encrypted relay to a remote host and carries request/response calls, pushed
 * socket text, CLI run events and proxied HTTP over it. open refreshes the access token if needed
 * and checks through the REST API that the host is online with the expected identity. It then
 * opens a WebSocket whose text frames feed `incoming`. A "ready" message starts the NoiseChannel
 * handshake, and the "noise" reply completes `ready`. After that, call encrypts fragmented
 * payloads tagged with a fresh id and waits in `pending` for the matching reply, which message
 * decrypts and routes; fail tears everything down.
 */
package com.alteria.app.remote

import com.alteria.app.data.HostProfile
import com.alteria.app.data.RoveCredentials
import com.alteria.app.data.a
import com.alteria.app.data.b
import com.alteria.app.data.l
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.s
import com.alteria.app.data.str
import com.alteria.app.protocol.CodexExecution
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer

class RoveConnection(
    private val host: HostProfile,
    private val save: suspend (RoveCredentials) -> Unit = {},
) : AutoCloseable {
    // Both consumer loops and interrupt launches run here; the SupervisorJob keeps one child's
    // failure from cancelling its siblings, and close cancels the whole scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http = OkHttpClient.Builder()
        .pingInterval(45, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()
    // Bounded at 256 because onMessage uses trySend: a full queue fails the connection instead of
    // blocking the WebSocket reader thread.
    private val incoming = Channel<String>(256)
    // Filled only by sendSocket through trySend, which throws when all 256 slots are taken.
    private val outgoing = Channel<JsonObject>(256)
    // Keyed by wire id; call inserts each waiter and removes it in finally, message removes it on
    // reply, and fail or close complete or cancel whatever is left.
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JsonObject>>()
    // Held across the whole encrypt-and-send loop, so the counter read from channel.sending goes
    // with the frame encrypted right after it and fragments of one payload stay contiguous.
    private val mutex = Mutex()
    // Completed by the "noise" reply; open waits on it for up to 20 s, and fail completes it
    // exceptionally.
    private val ready = CompletableDeferred<Unit>()
    // Separate codecs keep inbound reassembly state apart from outbound splitting state.
    private val input = FragmentCodec()
    private val output = FragmentCodec()
    private var socket: WebSocket? = null
    private var noise: NoiseChannel? = null
    // Blank until "ready" arrives; the ready branch accepts only a blank sid, so a second "ready"
    // fails the connection.
    private var sid = ""
    // Throws at construction when the host has no rove credentials; open may replace them with
    // refreshed ones.
    private var credentials = requireNotNull(host.rove)
    private var receive: (String) -> Unit = {}
    private var lost: (String) -> Unit = {}
    private var closed = false

    // At most one CLI run per connection: cliRunId filters events and cliDone is set only while
    // execute is running.
    private var cliRunId = ""
    private var cliReceive: (JsonObject) -> Unit = {}
    private var cliDone: CompletableDeferred<Int>? = null

    fun officialCli(): CodexExecution = object : CodexExecution {
        override suspend fun execute(request: JsonObject, receive: (JsonObject) -> Unit): Int {
            check(cliDone == null) { "此连接已有 CLI 任务正在执行" }
            val run = UUID.randomUUID().toString()
            val done = CompletableDeferred<Int>()
            // State is set before the start call so events that arrive before call returns are
            // already routed to this run.
            cliRunId = run; cliReceive = receive; cliDone = done
            try {
                call(JsonObject(request + obj("op" to "codex.cli.start", "runId" to run)))
                // Resolves from the "ended" event: 130 when interrupted, otherwise the host's exit
                // code.
                return done.await()
            } finally {
                // When the caller is cancelled or call throws before "ended", the host run is told
                // to stop; runCatching because the connection may already be gone.
                if (!done.isCompleted) runCatching { call(obj("op" to "codex.cli.interrupt", "runId" to run)) }
                cliDone = null; cliReceive = {}; cliRunId = ""
            }
        }

        override fun interrupt() {
            val run = cliRunId
            // Captures the id so the launched call still targets this run after execute clears its
            // state; an empty id means nothing is running.
            if (run.isNotEmpty()) scope.launch { runCatching { call(obj("op" to "codex.cli.interrupt", "runId" to run)) } }
        }

        override fun close() { interrupt(); cliDone?.cancel() }
    }

    init {
        // Parses raw frames in arrival order; any exception from parsing or from a failed check in
        // message tears the connection down through fail.
        scope.launch {
            for (raw in incoming) {
                try {
                    message(StrictWire.parse(raw))
                } catch (e: Exception) {
                    fail(e.message ?: "Remote 加密连接无效")
                }
            }
        }
        // Sends queued socket text one call at a time, so order is kept and each send waits for
        // its reply before the next.
        scope.launch {
            for (value in outgoing) {
                try {
                    call(value)
                } catch (e: Exception) {
                    fail(e.message ?: "Remote 发送失败")
                }
            }
        }
    }

    // receive gets each pushed socket text; lost gets the reason once when the connection fails.
    suspend fun open(receive: (String) -> Unit, lost: (String) -> Unit) {
        this.receive = receive
        this.lost = lost
        withContext(Dispatchers.IO) {
            RoveApi(host.endpoint).use { api ->
                if (credentials.accessExpires <= System.currentTimeMillis() + 30_000) {
                    credentials = api.refresh(credentials); save(credentials)
                }
                val value = api.call("/v1/hosts", credentials.accessToken)
                val entry = value["hosts"].a()
                    .firstOrNull { it.o().str("id") == host.remoteHostId }.o()
                // A failed require throws IllegalArgumentException before any WebSocket is opened.
                require(entry["online"].b()) { "Mac 主机离线，请启动 Rove Host" }
                require(entry.str("identity") == host.remoteIdentity) { "Mac 身份已变化，请重新配对" }
            }
        }
        val request = Request.Builder()
            .url(RoveApi.normalize(host.endpoint).replaceFirst("http", "ws") + "/v1/connect")
            .header("Authorization", "Bearer ${credentials.accessToken}")
            .build()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames over 100,000 characters are rejected just as a full queue is.
                if (text.length > 100_000 || !incoming.trySend(text).isSuccess) fail("Remote 接收队列已满")
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // 401 or 403 means the relay rejected the device's token.
                fail(if (response?.code in setOf(401, 403)) "设备认证失效，请重新配对" else "Remote 网络连接失败，请重新连接")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                fail("Remote 已断开，请重新连接")
            }

            // Echoes the close code to finish the closing handshake; onClosed then reports the
            // loss through fail.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
        })
        try {
            // The 20 s bound covers both the "ready" message and the handshake reply; after that,
            // socket.open names the agent. On any failure, including timeout, the connection is
            // closed and the error rethrown.
            withTimeout(20_000) { ready.await() }
            call(obj("op" to "socket.open", "agent" to host.agent.name))
        } catch (e: Exception) {
            close()
            throw e
        }
    }

    private fun control(j: JsonObject) {
        // OkHttp's send returns false once the socket is closing or its outgoing buffer is full.
        if (closed || socket?.send(j.toString()) != true) throw IllegalStateException("Remote 连接已关闭")
    }

    private fun message(j: JsonObject) {
        when (j.str("t")) {
            "ready" -> {
                // A failed check throws IllegalStateException, which the reader loop turns into
                // fail.
                check(sid.isBlank() && j.str("hostId") == host.remoteHostId && j.str("deviceId") == credentials.deviceId)
                sid = j.str("sid")
                val channel = NoiseChannel(unb64u(credentials.privateKey), unb64u(host.remoteIdentity), sid, host.remoteHostId, credentials.deviceId, domain = "ROVE-REMOTE")
                noise = channel
                // The handshake goes out as a plaintext control frame because no encrypted channel
                // exists yet.
                control(obj("t" to "noise", "sid" to sid, "data" to b64u(channel.writeHandshake())))
            }
            "noise" -> {
                check(j.str("sid") == sid && noise?.ready == false)
                // The handshake reply must carry no payload before the channel counts as ready.
                require(noise!!.readHandshake(unb64u(j.str("data"))).isEmpty())
                ready.complete(Unit)
            }
            "data" -> {
                check(j.str("sid") == sid)
                val channel = noise!!
                // Decrypts with the envelope's counter; the codec yields null until the last
                // fragment arrives, so nothing is dispatched early.
                val frame = input.decode(channel.decrypt(unb64u(j.str("data")), j["counter"].l())) ?: return
                val value = StrictWire.decode(frame)
                if (value.str("id").isNotBlank()) {
                    // Replies whose id is no longer pending, for example after a timeout, are
                    // dropped.
                    val waiting = pending.remove(value.str("id")) ?: return
                    if (value["error"] != null) waiting.completeExceptionally(IOException(value.str("error")))
                    else waiting.complete(value["result"].o())
                } else when (value.str("event")) {
                    "socket" -> value["texts"].a().forEach { receive(it.s()) }
                    "codex.cli" -> if (value.str("runId") == cliRunId) {
                        if (value["ended"].b()) {
                            cliDone?.complete(if (value["interrupted"].b()) 130 else value["exitCode"].l().toInt())
                        } else cliReceive(value["value"].o())
                    }
                    "closed" -> { fail(value.str("reason")); return }
                    else -> error("未知 Remote 事件")
                }
            }
            "close" -> fail("Mac 已关闭连接，请重新连接")
            else -> error("未知 Remote 消息")
        }
    }

    private suspend fun call(value: JsonObject): JsonObject {
        // Caps outstanding calls at 64, checked before registering a new one.
        check(!closed && pending.size < 64)
        val id = wireId()
        val waiter = CompletableDeferred<JsonObject>()
        // Registered before sending so a fast reply finds its waiter.
        pending[id] = waiter
        try {
            mutex.withLock {
                val channel = noise ?: throw IllegalStateException("Remote 尚未连接")
                val payload = obj(*value.map { it.key to it.value }.toTypedArray(), "id" to id).toString().toByteArray(Charsets.UTF_8)
                for (frame in output.encode(payload)) {
                    val counter = channel.sending
                    control(obj("t" to "data", "sid" to sid, "counter" to counter, "data" to b64u(channel.encrypt(frame))))
                }
            }
            // Waits outside the lock, so other calls can send while this one waits up to 35 s.
            return withTimeout(35_000) { waiter.await() }
        } finally {
            // Removes the entry on success, timeout or failure alike.
            pending.remove(id)
        }
    }

    fun sendSocket(text: String) {
        // Non-blocking; the writer loop started in init delivers the queued op.
        if (closed || !outgoing.trySend(obj("op" to "socket.send", "text" to text)).isSuccess) {
            throw IllegalStateException("Remote 发送队列已满")
        }
    }

    private fun fail(message: String) {
        // The closed guard makes fail run once; callbacks triggered by close hit this guard and
        // return.
        if (closed) return
        ready.completeExceptionally(IOException(message))
        pending.values.forEach { it.completeExceptionally(IOException(message)) }
        pending.clear()
        cliDone?.completeExceptionally(IOException(message))
        lost(message)
        close()
    }

    override fun close() {
        if (closed) return
        closed = true
        // closed is set first, so listener callbacks fired by cancel find it set and return early.
        socket?.cancel(); noise?.close(); incoming.close(); outgoing.close()
        pending.values.forEach { it.cancel() }; pending.clear(); scope.cancel()
        // The OkHttp client belongs to this connection alone, so its pool and executor are shut
        // down here.
        http.connectionPool.evictAll(); http.dispatcher.executorService.shutdown()
    }

    // Forwards HTTP requests to the host through the encrypted connection.
    val interceptor = Interceptor { chain ->
        val request = chain.request()
        // The whole request body is buffered in memory to travel in one call.
        val body = Buffer().also { request.body?.writeTo(it) }
        if (body.size > 2_000_000) throw IllegalArgumentException("当前 Remote 单次上传限 2 MB")
        // Interceptors are synchronous, so this blocks the OkHttp call thread for up to call's 35
        // s timeout.
        val response = runBlocking(Dispatchers.IO) {
            // Only the path and query are sent; the scheme and host of the request URL are
            // dropped.
            val path = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: "")
            call(obj(
                "op" to "http",
                "method" to request.method,
                "path" to path,
                "contentType" to request.body?.contentType()?.toString(),
                "body" to b64u(body.readByteArray()),
            ))
        }
        // The response is built locally from the host's status, content type and decoded body.
        Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
            .code(response["status"].l().toInt()).message("Rove Host")
            .body(unb64u(response.str("body")).toResponseBody(response.str("contentType").toMediaTypeOrNull())).build()
    }
}
