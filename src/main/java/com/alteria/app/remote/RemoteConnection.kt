/*
 * Opens an end-to-end encrypted RPC session with a remote host through a rendezvous server, trying
 * a direct WebRTC path, then TURN, then a relay, and keeping the first that works. connect checks
 * the host with the server API, then for each mode builds a Pipe that speaks a JSON control
 * protocol over a websocket, sets up that transport, runs the NoiseChannel handshake and starts a
 * heartbeat, after which a describe RPC fetches the host's capabilities. call sends requests
 * through the active Pipe and parks a deferred in pending; decrypted frames come back through
 * message, which completes those deferreds, queues events for onEvent, or answers pings. A Pipe
 * failure tears that Pipe down and, if it is the active one, fails every pending call and reports
 * onLost.
 */
package com.alteria.app.remote

import android.content.Context
import com.alteria.app.data.AgentKind
import com.alteria.app.data.HostProfile
import com.alteria.app.data.RemoteAccount
import com.alteria.app.data.a
import com.alteria.app.data.l
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.s
import com.alteria.app.data.str
import com.alteria.app.data.validateEndpoint
import com.alteria.app.protocol.SocketChannel
import java.nio.charset.CharacterCodingException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Owns one session; after close it cannot be used again, since call checks closed and the scope
 * and event queue are shut.
 */
class RemoteConnection(
    private val context: Context,
    val account: RemoteAccount,
    private val host: HostProfile,
    private val progress: (String) -> Unit = {},
) : AutoCloseable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Holds up to 256 events; message throws when it is full, which fails the active pipe instead
    // of blocking decryption.
    private val events = Channel<Pair<String, JsonObject>>(256)
    // Maps a request id to the deferred its caller awaits; entries leave through call's finally, a
    // matching response or error, or the bulk clear in lost and close.
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JsonElement>>()
    // Set to an attempt as soon as its open returns, before the capability check, so the describe
    // call in connect can use it; Pipe.fail compares against it to decide whether to report loss.
    private var pipe: Pipe? = null
    private var closed = false
    // Filled from the describe RPC during connect; empty until then.
    var capabilities: Set<String> = emptySet()
        private set
    // Copied from the winning Pipe: "Relay" unless a RemotePeer reported its own path.
    var path: String = ""
        private set
    // Invoked from the single loop in init on the default dispatcher, one event at a time in
    // arrival order.
    var onEvent: (String, JsonObject) -> Unit = { _, _ -> }
    // Called by lost with the failure reason, and never once closed is set.
    var onLost: (String) -> Unit = {}

    init {
        scope.launch {
            // Ends when close closes events or cancels the scope.
            for ((name, value) in events) onEvent(name, value)
        }
    }

    // Fails without trying any transport when the host is offline or its identity differs from the
    // stored one; the api client is closed on every exit path.
    suspend fun connect() {
        val api = RemoteApi(account.server)
        try {
            val peer = api.host(account, host.remoteHostId)
            require(peer.online) { "Remote 主机离线" }
            require(peer.identity == host.remoteIdentity) { "Remote 主机身份已变化，请重新确认指纹" }
            var last: Exception? = null
            // A later mode is tried only after the previous one failed with a timeout, a
            // non-RemoteException error, or one of the three retryable codes.
            for (mode in listOf("direct", "turn", "relay")) {
                coroutineContext.ensureActive()
                val attempt = Pipe(mode, api)
                try {
                    progress(
                        when (mode) {
                            "direct" -> "正在连接主机…"
                            "turn" -> "正在尝试 TURN…"
                            else -> "正在连接 Relay…"
                        },
                    )
                    attempt.open()
                    pipe = attempt
                    path = attempt.path
                    // Goes through call, so it relies on pipe being set just above.
                    val described = call("harness.transport.describe", obj())
                    capabilities = described.o()["capabilities"]
                        .a()
                        .map { it.s() }
                        .toSet()
                    // Example: a DSH host reporting only harness.remote.v1 passes; any other agent
                    // needs codex.appserver.v1. A failed check is an IllegalArgumentException, so
                    // the next mode is tried.
                    val ok = when (host.agent) {
                        AgentKind.DSH -> "harness.remote.v3" in capabilities || "harness.remote.v1" in capabilities
                        else -> "codex.appserver.v1" in capabilities
                    }
                    require(ok) { "主机不支持所选 Agent" }
                    progress("$path · 已加密连接")
                    return
                } catch (e: TimeoutCancellationException) {
                    // A wait that ran out fails this mode only; the next one is tried.
                    attempt.close()
                    last = RemoteException("CONNECTION_FAILED", "Remote 连接超时")
                } catch (e: CancellationException) {
                    attempt.close()
                    throw e
                } catch (e: Exception) {
                    attempt.close()
                    last = e
                    // Any other RemoteException code, such as one from an rpc.error answering
                    // describe, stops the remaining modes.
                    if (e is RemoteException && e.code !in setOf("RTC_UNAVAILABLE", "CONNECTION_FAILED", "RELAY_UNAVAILABLE")) {
                        throw e
                    }
                }
            }
            // Reached once all three modes failed; last holds the final mode's error.
            throw last ?: IllegalStateException("Remote 连接失败")
        } finally {
            api.close()
        }
    }

    // At most 128 requests may be in flight. The reply is completed by message, failed by lost or
    // cancelled by close; after 35 seconds withTimeout throws. The id is removed in finally, so a
    // late response finds no entry and is ignored.
    suspend fun call(method: String, params: JsonObject): JsonElement {
        check(!closed)
        require(pending.size < 128) { "待处理请求过多" }
        // The same id is the envelope id and the requestId the host echoes back.
        val id = wireId()
        val reply = CompletableDeferred<JsonElement>()
        pending[id] = reply
        return try {
            val line = envelope("rpc.request", obj("method" to method, "params" to params), id)
            (pipe ?: error("Remote 尚未连接")).send(line.toString().toByteArray())
            withTimeout(35000) { reply.await() }
        } finally {
            pending.remove(id)
        }
    }

    // Handles one decrypted, reassembled frame. It is called only from receiveCipher, so any
    // exception here (malformed envelope, full event queue, unknown type) fails the whole pipe.
    @Throws(CharacterCodingException::class)
    private fun message(raw: ByteArray) {
        val j = StrictWire.decode(raw)
        // Mirrors what envelope builds: v 1, a non-blank id, a positive timestamp.
        require(j["v"].l() == 1L && j.str("id").isNotBlank() && j["timestamp"].l() > 0)
        val p = j["payload"].o()
        when (j.str("type")) {
            "rpc.response" -> pending.remove(p.str("requestId"))?.complete(p["result"] ?: JsonNull)
            "rpc.error" -> pending.remove(p.str("requestId"))?.completeExceptionally(
                RemoteException(p.str("code"), p.str("message")),
            )
            "event" -> events.trySend(p.str("event") to p["data"].o()).isSuccess
                .also { if (!it) throw IllegalArgumentException("Remote 事件队列已满") }
            // A pong that cannot be sent (the pipe is stopping) is dropped; the heartbeat notices a lost link.
            "ping" -> scope.launch { runCatching { pipe?.send(envelope("pong", p).toString().toByteArray()) } }
            "pong" -> Unit
            else -> error("未知加密消息类型")
        }
    }

    // Fails every outstanding call with CONNECTION_FAILED, so callers get the reason instead of
    // waiting out their timeout.
    private fun lost(message: String) {
        pending.values.forEach { it.completeExceptionally(RemoteException("CONNECTION_FAILED", message)) }
        pending.clear()
        if (!closed) onLost(message)
    }

    // Runs once. closed is set first, so a lost triggered during teardown skips onLost; pending
    // callers see cancellation, not a RemoteException.
    override fun close() {
        if (closed) return
        closed = true
        pipe?.close()
        pending.values.forEach { it.cancel() }
        pending.clear()
        events.close()
        scope.cancel()
    }

    // One transport attempt; open is called once. Control and relay socket messages are queued in
    // input and handled in order by runPipe, while the RTC peer hands ciphertext straight to
    // receiveCipher.
    private inner class Pipe(private val mode: String, private val api: RemoteApi) : AutoCloseable {
        /**
         * Each Pipe has its own client; close cancels its calls, evicts its pool and shuts its
         * executor down.
         */
        val http = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
        private val localScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        /**
         * The flag is true when the message came from the relay socket, false for the control
         * socket.
         */
        private val input = Channel<Pair<JsonObject, Boolean>>(256)
        private val control = SocketChannel(http, { incoming(it.value, false) }, { fail(it) })
        /**
         * Set only in relay mode when the server supplies both a relay endpoint and a ticket.
         */
        private var data: SocketChannel? = null
        private var noise: NoiseChannel? = null
        /**
         * Non-null only in direct and turn modes; when set, send writes ciphertext to the peer
         * instead of relay envelopes.
         */
        private var rtc: RemotePeer? = null
        private val fragments = FragmentCodec()
        private val outputFragments = FragmentCodec()
        private val sendMutex = Mutex()
        /**
         * These three deferreds gate the steps of open; fail completes all of them exceptionally
         * so a waiting open wakes at once.
         */
        private val accepted = CompletableDeferred<JsonObject>()
        private val attached = CompletableDeferred<Unit>()
        private val secured = CompletableDeferred<Unit>()
        private var connection = ""
        /**
         * Replaced by hello.ack only when its value lies in 1000..120000 ms; e.g. 500 leaves
         * 25000.
         */
        private var heartbeat = 25000L
        private var lastInput = System.currentTimeMillis()
        private var stopped = false
        var path = "Relay"
            private set
        private var negotiated: Set<String> = emptySet()

        init {
            localScope.launch { runPipe() }
        }

        /**
         * Handles queued messages until input closes or receive throws; the message of whatever
         * ended the loop becomes the fail reason. Cancellation from localScope is rethrown without
         * calling fail.
         */
        private suspend fun runPipe() {
            val terminal = try {
                while (true) {
                    val (message, relay) = input.receive()
                    receive(message, relay)
                }
            } catch (error: ClosedReceiveChannelException) {
                "Remote 连接已关闭"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                error.message ?: "Remote 连接失败"
            }
            // Each catch branch yields a String and the loop never completes normally, so the cast
            // holds.
            fail(terminal as String)
        }

        suspend fun open() {
            val socket = account.server.replaceFirst("http", "ws") + "/ws/v1/connect"
            control.open(Request.Builder().url(socket).build())
            sendControl(
                "hello",
                obj(
                    "role" to "client",
                    "deviceId" to account.deviceId,
                    "accessToken" to account.accessToken,
                    "protocols" to listOf(1),
                    "clientVersion" to "0.2.0",
                    "capabilities" to listOf("transport.lan", "transport.p2p", "transport.turn", "transport.relay", "transport.relay.attach"),
                ),
            )
            // Completed by connect.accepted, which follows the connect.request that receive sends
            // after hello.ack.
            val info = withTimeout(15000) { accepted.await() }
            if (mode == "relay") {
                val endpoint = info.str("relayEndpoint")
                val ticket = info.str("relayTicket")
                // Without a relay endpoint the encrypted frames travel over the control socket.
                if (endpoint.isNotBlank() && ticket.isNotBlank()) {
                    // validateEndpoint returns null for an acceptable address.
                    require(validateEndpoint(endpoint, AgentKind.CODEX) == null) { "Relay 地址无效" }
                    val relay = SocketChannel(http, { incoming(it.value, true) }, { fail(it) })
                    relay.open(Request.Builder().url(endpoint).build())
                    relay.send(envelope("relay.attach", obj(
                        "connectionId" to connection,
                        "deviceId" to account.deviceId,
                        "peerDeviceId" to host.remoteHostId,
                        "ticket" to ticket,
                    )))
                    data = relay
                    // relay.ready must arrive on the relay socket carrying this connection id.
                    withTimeout(12000) { attached.await() }
                }
                sendSignal("transport.selected", obj("transport" to "relay"))
            } else {
                val requiredCapability = if (mode == "turn") "transport.turn" else "transport.p2p"
                // Either the server did not negotiate the matching capability or it disabled
                // WebRTC; the RTC_UNAVAILABLE code lets connect move to the next mode.
                if (requiredCapability !in negotiated || info["webrtcEnabled"] == JsonPrimitive(false)) {
                    throw RemoteException("RTC_UNAVAILABLE", "服务端不支持此直连路径")
                }
                // A failed ICE server fetch is not fatal; the peer is tried with an empty list.
                val servers = try {
                    api.ice(account, connection)
                } catch (error: Exception) {
                    emptyList()
                }
                val peer = RemotePeer(
                    context,
                    mode == "turn",
                    { type, payload -> sendSignal(type, payload) },
                    { frame -> receiveCipher(frame, null) },
                    { fail(it) },
                )
                rtc = peer
                try {
                    peer.connect(servers)
                    path = peer.path
                } catch (error: Exception) {
                    // Wrapping every peer failure as RTC_UNAVAILABLE keeps it retryable in
                    // connect.
                    throw RemoteException("RTC_UNAVAILABLE", "WebRTC 不可用：${error.message}")
                }
                // Example: a direct attempt whose peer reports "LAN" and whose server negotiated
                // transport.lan selects "lan"; otherwise "p2p".
                val selected = if (mode == "turn") "turn" else if (path == "LAN" && "transport.lan" in negotiated) "lan" else "p2p"
                sendSignal("transport.selected", obj("transport" to selected))
            }
            val channel = NoiseChannel(
                unb64u(account.privateKey),
                unb64u(host.remoteIdentity),
                connection,
                host.remoteHostId,
                account.deviceId,
            )
            noise = channel
            // Step 1 goes out over the control socket; receive accepts only a step 2 reply
            // addressed to this device, which completes secured.
            sendSignal("secure.handshake", obj("step" to 1, "data" to b64u(channel.writeHandshake())))
            withTimeout(12000) { secured.await() }
            // Heartbeats start only once the channel is secured; setup is bounded by the timeouts
            // above.
            localScope.launch { heartbeatLoop() }
        }

        /**
         * Never blocks: a full queue fails the pipe.
         */
        fun incoming(message: JsonObject, relay: Boolean) {
            if (!input.trySend(message to relay).isSuccess) {
                fail("Remote 控制队列已满")
            }
        }

        /**
         * Throws on any malformed or unexpected message; runPipe turns that into fail.
         */
        @Throws(RemoteException::class)
        private fun receive(j: JsonObject, relay: Boolean) {
            // After close, late messages are dropped.
            if (stopped) return
            require(j["v"].l() == 1L && j.str("id").isNotBlank() && j["timestamp"].l() > 0)
            lastInput = System.currentTimeMillis()
            val p = j["payload"].o()
            when (val type = j.str("type")) {
                "hello.ack" -> {
                    // A second hello.ack is rejected, which fails the pipe.
                    require(!accepted.isCompleted)
                    negotiated = p["capabilities"].a().map { it.s() }.toSet()
                    require("transport.relay" in negotiated)
                    val ms = p["heartbeatIntervalMs"].l()
                    heartbeat = if (ms in 1000..120000) ms else 25000
                    sendControl("connect.request", obj(
                        "hostDeviceId" to host.remoteHostId,
                        "preferredTransports" to when (mode) {
                            "relay" -> listOf("relay")
                            "turn" -> listOf("turn", "relay")
                            else -> listOf("lan", "p2p", "relay")
                        },
                    ))
                }
                "connect.accepted" -> {
                    // connectionId is accepted once and must be non-blank; later signals and relay
                    // messages are matched against it.
                    require(connection.isEmpty())
                    connection = p.str("connectionId")
                    require(connection.isNotBlank())
                    accepted.complete(p)
                }
                "relay.ready" -> {
                    require(relay && p.str("connectionId") == connection)
                    attached.complete(Unit)
                }
                "signal.answer", "signal.ice" -> {
                    // Signals for another connection or device are dropped silently, unlike other
                    // mismatches, which fail the pipe.
                    if (p.str("connectionId") == connection && p.str("targetDeviceId") == account.deviceId) {
                        rtc?.signal(type, p)
                    }
                }
                "secure.handshake" -> {
                    require(
                        p.str("connectionId") == connection &&
                            p.str("targetDeviceId") == account.deviceId &&
                            p["step"].l() == 2L,
                    )
                    val payload = noise!!.readHandshake(unb64u(p.str("data")))
                    require(payload.isNotEmpty())
                    secured.complete(Unit)
                }
                "relay" -> {
                    // Once a relay socket exists, ciphertext arriving on the control socket is
                    // refused.
                    require(p.str("connectionId") == connection && p.str("targetDeviceId") == account.deviceId && (data == null || relay))
                    receiveCipher(unb64u(p.str("ciphertext")), p["counter"].l())
                }
                "ping" -> (if (relay) data else control)?.send(envelope("pong", obj("nonce" to p["nonce"])))
                "pong" -> Unit
                "error", "connect.rejected" -> throw RemoteException(p.str("code").ifBlank { "CONNECTION_REJECTED" }, p.str("message").ifBlank { "Remote 连接被拒绝" })
                "relay.detach", "connection.closed" -> fail("Remote 连接已结束")
                else -> Unit
            }
        }

        /**
         * Called from runPipe for relay frames (with the envelope counter) and from the RTC peer
         * callback (with null). The lock keeps decryption and reassembly in one order across both
         * callers; a null decode delivers nothing yet.
         */
        private fun receiveCipher(bytes: ByteArray, counter: Long?) {
            synchronized(fragments) {
                try {
                    val frame = fragments.decode(noise!!.decrypt(bytes, counter)) ?: return
                    message(frame)
                } catch (error: Exception) {
                    fail(error.message ?: "加密通道已拒绝数据")
                }
            }
        }

        /**
         * Example: with heartbeat 25000, a ping goes out after 25 s, and the pipe fails if nothing
         * was received in the 35 s before the check 10 s later.
         */
        private suspend fun heartbeatLoop() {
            while (!stopped) {
                delay(heartbeat)
                if (stopped) return
                val nonce = wireId()
                sendControl("ping", obj("nonce" to nonce))
                delay(10000)
                if (System.currentTimeMillis() - lastInput >= heartbeat + 10000) {
                    fail("Remote 心跳超时")
                    return
                }
            }
        }

        /**
         * The mutex keeps one message's fragments and their counters contiguous; it throws before
         * the handshake finishes or after close.
         */
        suspend fun send(bytes: ByteArray) {
            sendMutex.withLock {
                check(!stopped && noise?.ready == true)
                outputFragments.encode(bytes).forEach { fragment ->
                    val counter = noise!!.sending
                    val encrypted = noise!!.encrypt(fragment)
                    val peer = rtc
                    if (peer != null) {
                        peer.send(encrypted)
                    } else {
                        // Uses the relay socket when attached, otherwise the control socket
                        // carries the ciphertext.
                        val relayChannel = data ?: control
                        withTimeout(10000) { secured.await() }
                        relayChannel.send(envelope("relay", obj(
                            "connectionId" to connection,
                            "targetDeviceId" to host.remoteHostId,
                            "counter" to counter,
                            "ciphertext" to b64u(encrypted),
                        )))
                    }
                }
            }
        }

        private fun sendControl(type: String, payload: JsonObject) {
            control.send(envelope(type, payload))
        }

        /**
         * The added connection and host ids override any same keys already in payload.
         */
        private fun sendSignal(type: String, payload: JsonObject) {
            sendControl(type, JsonObject(payload + mapOf(
                "connectionId" to JsonPrimitive(connection),
                "targetDeviceId" to JsonPrimitive(host.remoteHostId),
            )))
        }

        /**
         * Can be called repeatedly from any callback: completing an already completed deferred has
         * no effect, and close and lost run only while not stopped. lost fires only for the pipe
         * connect kept, so failed attempts stay silent.
         */
        fun fail(reason: String) {
            val error = RemoteException("CONNECTION_FAILED", reason)
            accepted.completeExceptionally(error)
            attached.completeExceptionally(error)
            secured.completeExceptionally(error)
            if (!stopped) {
                close()
                if (pipe == this) lost(reason)
            }
        }

        /**
         * stopped is set first, so socket callbacks raised while closing find the pipe stopped and
         * only complete deferreds.
         */
        override fun close() {
            if (stopped) return
            stopped = true
            noise?.close()
            rtc?.close()
            data?.close()
            control.close()
            input.close()
            localScope.cancel()
            http.dispatcher.cancelAll()
            http.connectionPool.evictAll()
            http.dispatcher.executorService.shutdown()
        }
    }

    companion object {
        /**
         * Every outgoing message takes this shape, which message and receive check on arrival: v
         * 1, an id, a millisecond timestamp and the payload.
         */
        fun envelope(type: String, payload: JsonObject, id: String = wireId()) = obj(
            "v" to 1,
            "id" to id,
            "type" to type,
            "timestamp" to System.currentTimeMillis(),
            "payload" to payload,
        )
    }
}
