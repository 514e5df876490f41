// Stand-in for the Rove service and the Mac host behind it, on 127.0.0.1, written from the app's
// calls in remote/RoveApi.kt and remote/RoveConnection.kt: invitations (`rove://pair?data=…`),
// pairing claim and result (the Mac approves: automatically once the phone's fingerprint is
// published, i.e. at its first result poll, or by the test through approve()), token refresh,
// `/v1/hosts` and the `/v1/connect` WebSocket (ready, Noise IK handshake as the responder, data
// frames). The Mac host serves socket.open/socket.send by opening the agent's WebSocket (the Codex
// stand-in's app-server, or the DSH stand-in's /api/remote.mux), http by forwarding to the DSH
// stand-in, and codex.cli.start/interrupt by handing the same command line the app runs over SSH
// to the Codex stand-in's CLI (prompt on stdin, its JSON lines back as codex.cli events). As a Mac
// host reaches its own agent, it signs in to the DSH stand-in itself (launch URL -> auth cookie,
// once per link) and sends that cookie with the requests it forwards and the WebSocket it opens;
// the phone holds no DSH token.
// Limit: frames over 64 KiB would need FragmentCodec's hidden magic and are refused.
package stubs

import com.alteria.app.data.a
import com.alteria.app.data.l
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.s
import com.alteria.app.data.str
import com.alteria.app.remote.b64u
import com.alteria.app.remote.publicKey
import com.alteria.app.remote.unb64u
import com.southernstorm.noise.protocol.CipherState
import com.southernstorm.noise.protocol.HandshakeState
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class RoveStandIn(
    /** The Codex app-server and CLI on the Mac. */
    private val codex: CodexStandIn? = null,
    /** The DSH stand-in on the Mac: its launch URL with ?token=. */
    private val dsh: String = "",
) : AutoCloseable {
    class MacHost(val name: String, val id: String = UUID.randomUUID().toString()) {
        val key = random()
        val identity = b64u(publicKey(key))
    }
    private class Claim(val id: String, val token: String, val identity: String, val host: MacHost) { @Volatile var approvedBy: MacHost? = null; var device: Device? = null }
    private class Device(val id: String, val identity: String, val host: MacHost) { var access = ""; var accessExpires = 0L; var refresh = ""; var refreshExpires = 0L }
    private class Refused(val code: Int, message: String) : Exception(message)

    val mac = MacHost("书房 Mac")
    /** Off: claims wait for approve(). */
    @Volatile var autoApprove = true
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = serve(request) }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    val url = "http://127.0.0.1:${server.port}"
    private val invitations = ConcurrentHashMap<String, Pair<MacHost, Long>>()
    private val claims = ConcurrentHashMap<String, Claim>()
    private val devices = ConcurrentHashMap<String, Device>()
    private val http = OkHttpClient.Builder().followRedirects(false).build()
    @Volatile private var lastClaim = ""

    /** The link the Mac shows (as text and QR code) for a phone to pair with [host]. */
    fun invite(host: MacHost = mac, lifetime: Long = 600_000): String {
        val invitation = b64u(random()); val expires = System.currentTimeMillis() + lifetime
        invitations[invitation] = host to expires
        val data = obj("v" to 1, "server" to url, "invitation" to invitation, "hostId" to host.id, "hostIdentity" to host.identity, "hostName" to host.name, "expires" to expires)
        return "rove://pair?data=" + b64u(data.toString().toByteArray())
    }

    /** The phone identity of the latest claim, as its user reads the fingerprint on the Mac. */
    fun claimedIdentity(): String = claims[lastClaim]?.identity.orEmpty()

    /** Approves the latest claim as [by] (normally the invited host). */
    fun approve(by: MacHost? = null) { claims[lastClaim]?.let { it.approvedBy = by ?: it.host } }

    private fun route(method: String, path: String, token: String, body: JsonObject): JsonObject = when {
        method == "POST" && path == "/v1/pairings/claim" -> {
            val (host, expires) = invitations.remove(body.str("invitation")) ?: throw Refused(404, "邀请无效或已使用")
            if (expires < System.currentTimeMillis()) throw Refused(410, "邀请已过期")
            if (unb64u(body.str("identity")).size != 32) throw Refused(400, "身份无效")
            val claim = Claim(UUID.randomUUID().toString(), b64u(random()), body.str("identity"), host)
            claims[claim.id] = claim; lastClaim = claim.id
            obj("pairingId" to claim.id, "claimToken" to claim.token)
        }
        method == "POST" && path.startsWith("/v1/pairings/") && path.endsWith("/result") -> {
            val claim = claims[path.removePrefix("/v1/pairings/").removeSuffix("/result")]?.takeIf { it.token == token } ?: throw Refused(401, "配对凭据无效")
            // Polled only after the phone has shown its fingerprint.
            if (autoApprove && claim.approvedBy == null) claim.approvedBy = claim.host
            val by = claim.approvedBy
            if (by == null) obj("state" to "pending") else {
                val device = claim.device ?: Device(UUID.randomUUID().toString(), claim.identity, by).also { claim.device = it; devices[it.id] = it }
                JsonObject(issue(device) + obj("state" to "approved", "hostId" to by.id, "hostIdentity" to by.identity, "hostName" to by.name))
            }
        }
        method == "POST" && path == "/v1/auth/refresh" -> {
            val device = devices.values.find { it.refresh == body.str("refreshToken") && it.refreshExpires > System.currentTimeMillis() } ?: throw Refused(401, "刷新凭据无效")
            issue(device)
        }
        method == "GET" && path == "/v1/hosts" -> {
            val host = device(token).host
            obj("hosts" to listOf(obj("id" to host.id, "name" to host.name, "identity" to host.identity, "online" to true)))
        }
        else -> throw Refused(404, "无此接口")
    }

    private fun issue(device: Device): JsonObject {
        val now = System.currentTimeMillis()
        device.access = b64u(random()); device.accessExpires = now + 600_000; device.refresh = b64u(random()); device.refreshExpires = now + 86_400_000
        return obj("deviceId" to device.id, "accessToken" to device.access, "accessExpires" to device.accessExpires, "refreshToken" to device.refresh, "refreshExpires" to device.refreshExpires)
    }

    private fun device(token: String) = devices.values.find { it.access == token && it.accessExpires > System.currentTimeMillis() } ?: throw Refused(401, "设备认证失效")

    // HTTP/1.1 (MockWebServer), and the WebSocket upgrade for /v1/connect.
    private fun serve(request: RecordedRequest): MockResponse {
        val path = request.path!!
        val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")
        if (request.getHeader("Upgrade").equals("websocket", true)) {
            val device = runCatching { device(token) }.getOrNull()
            return if (path != "/v1/connect" || device == null) reply(401, obj("error" to "设备认证失效")) else MockResponse().withWebSocketUpgrade(Link(device))
        }
        val body = request.body.readUtf8()
        val (code, json) = try {
            200 to route(request.method!!, path, token, if (body.isEmpty()) obj() else Json.parseToJsonElement(body).o())
        } catch (e: Refused) { e.code to obj("error" to e.message) }
        return reply(code, json)
    }

    private fun reply(code: Int, json: JsonObject) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toString())

    /** One phone connected to its Mac host: the encrypted channel and what the host serves over it. */
    private inner class Link(private val device: Device) : WebSocketListener() {
        private lateinit var socket: WebSocket
        private val host = device.host
        private val sid = UUID.randomUUID().toString()
        private var sender: CipherState? = null
        private var receiver: CipherState? = null
        private var sent = 0L
        private var received = 0L
        private var agent: WebSocket? = null
        private val runs = ConcurrentHashMap.newKeySet<String>()
        private var cookie = ""

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            control(obj("t" to "ready", "sid" to sid, "hostId" to host.id, "deviceId" to device.id))
        }
        // A failed check drops the socket.
        override fun onMessage(webSocket: WebSocket, text: String) { runCatching { message(Json.parseToJsonElement(text).o()) }.onFailure { webSocket.cancel() } }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { agent?.cancel(); runs.clear() }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { agent?.cancel(); runs.clear() }

        private fun message(j: JsonObject) {
            check(j.str("sid") == sid)
            when (j.str("t")) {
                "noise" -> {
                    val handshake = HandshakeState("Noise_IK_25519_ChaChaPoly_SHA256", HandshakeState.RESPONDER)
                    handshake.localKeyPair.setPrivateKey(host.key, 0)
                    val prologue = "ROVE-REMOTE$sid${host.id}${device.id}".toByteArray()
                    handshake.setPrologue(prologue, 0, prologue.size)
                    handshake.start()
                    val incoming = unb64u(j.str("data")); val scratch = ByteArray(65_535)
                    handshake.readMessage(incoming, 0, incoming.size, scratch, 0)
                    // Only the phone paired with this host may open the channel.
                    val phone = ByteArray(32).also { handshake.remotePublicKey.getPublicKey(it, 0) }
                    check(b64u(phone) == device.identity) { "unknown phone" }
                    val n = handshake.writeMessage(scratch, 0, ByteArray(0), 0, 0)
                    val pair = handshake.split(); sender = pair.sender; receiver = pair.receiver
                    control(obj("t" to "noise", "sid" to sid, "data" to b64u(scratch.copyOf(n))))
                }
                "data" -> {
                    val data = unb64u(j.str("data"))
                    val plain = ByteArray(data.size)
                    val n = synchronized(this) { check(j["counter"].l() == received++); receiver!!.decryptWithAd(null, data, 0, plain, 0, data.size) }
                    val call = Json.parseToJsonElement(String(plain, 0, n)).o()
                    thread(isDaemon = true) {
                        val answer = runCatching { op(call) }.fold({ obj("id" to call.str("id"), "result" to it) }, { obj("id" to call.str("id"), "error" to (it.message ?: "Mac 执行失败")) })
                        runCatching { send(answer) }
                    }
                }
            }
        }

        private fun op(call: JsonObject): JsonObject = when (call.str("op")) {
            "socket.open" -> {
                val request = when {
                    call.str("agent") == "CODEX" && codex != null -> Request.Builder().url("ws://127.0.0.1:${codex.port}").build()
                    call.str("agent") == "DSH" -> dshRequest("/api/remote.mux", "ws").build()
                    else -> error("Mac 上没有 ${call.str("agent")} 代理")
                }
                val opened = CompletableFuture<Unit>()
                agent = http.newWebSocket(request, object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { opened.complete(Unit) }
                    override fun onMessage(webSocket: WebSocket, text: String) { runCatching { send(obj("event" to "socket", "texts" to listOf(text))) } }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        if (!opened.completeExceptionally(t)) runCatching { send(obj("event" to "closed", "reason" to "代理连接已断开")) }
                    }
                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { runCatching { send(obj("event" to "closed", "reason" to "代理连接已关闭")) } }
                })
                opened.get(); obj()
            }
            "socket.send" -> { check(agent?.send(call.str("text")) == true) { "代理连接已关闭" }; obj() }
            "http" -> {
                val body = unb64u(call.str("body")).takeIf { call.str("method") !in setOf("GET", "HEAD") }?.toRequestBody(call.str("contentType").toMediaTypeOrNull())
                http.newCall(dshRequest(call.str("path")).method(call.str("method"), body).build()).execute().use {
                    obj("status" to it.code, "contentType" to it.body?.contentType()?.toString(), "body" to b64u(it.body?.bytes() ?: ByteArray(0)))
                }
            }
            "codex.cli.start" -> { cli(call); obj() }
            "codex.cli.interrupt" -> {
                if (runs.remove(call.str("runId"))) send(obj("event" to "codex.cli", "runId" to call.str("runId"), "ended" to true, "exitCode" to 130, "interrupted" to true))
                obj()
            }
            else -> error("未知操作")
        }

        /** The Mac host's own DSH login, once per link; then [path] on the DSH stand-in, with the cookie. */
        @Synchronized private fun dshRequest(path: String, scheme: String = "http"): Request.Builder {
            check(dsh.isNotEmpty()) { "Mac 上没有 DSH 代理" }
            if (cookie.isEmpty()) http.newCall(Request.Builder().url(dsh).build()).execute().use { response ->
                cookie = response.headers.values("Set-Cookie").map { it.substringBefore(';') }.firstOrNull { it.startsWith("dsh-auth-") } ?: error("DSH 登录失败")
            }
            return Request.Builder().url(dsh.substringBefore("/?").replaceFirst("http", scheme) + path).header("Cookie", cookie)
        }

        // The same command line the app runs over SSH; an interrupted run ends at once and its later lines are dropped.
        private fun cli(call: JsonObject) {
            val codex = checkNotNull(codex) { "Mac 上没有 Codex CLI" }
            val run = call.str("runId")
            val args = listOf("exec", "--sandbox", "workspace-write", "--json", "--skip-git-repo-check") +
                call.str("threadId").takeIf { it.isNotBlank() }.let { if (it == null) emptyList() else listOf("resume", it) } +
                call.str("model").takeIf { it.isNotBlank() }.let { if (it == null) emptyList() else listOf("--model", it) } +
                call["images"].a().flatMap { listOf("--image", it.s()) } + "-"
            fun event(vararg values: Pair<String, Any?>) { runCatching { send(obj("event" to "codex.cli", "runId" to run, *values)) } }
            val lines = object : OutputStream() {
                val line = ByteArrayOutputStream()
                override fun write(b: Int) {
                    if (b != '\n'.code) return line.write(b)
                    if (run in runs && line.size() > 0) event("value" to Json.parseToJsonElement(line.toString(Charsets.UTF_8)))
                    line.reset()
                }
            }
            runs += run
            thread(isDaemon = true) {
                val code = CodexStandIn.cli(args, codex.threads, File(call.str("cwd")), call.str("text").byteInputStream(), PrintStream(lines, true))
                if (runs.remove(run)) event("ended" to true, "exitCode" to code, "interrupted" to false)
            }
        }

        private fun send(value: JsonObject) = synchronized(this) {
            val plain = value.toString().toByteArray()
            require(plain.size <= 65_519) { "帧超过 64 KiB：分片需要 FragmentCodec 的隐藏标记" }
            val cipher = ByteArray(plain.size + 16)
            val n = sender!!.encryptWithAd(null, plain, 0, cipher, 0, plain.size)
            control(obj("t" to "data", "sid" to sid, "counter" to sent++, "data" to b64u(cipher.copyOf(n))))
        }

        private fun control(value: JsonObject) { socket.send(value.toString()) }
    }

    override fun close() {
        runCatching { server.shutdown() }
        http.dispatcher.executorService.shutdown(); http.connectionPool.evictAll()
    }

    private companion object {
        fun random() = ByteArray(32).also(SecureRandom()::nextBytes)
    }
}
