// Stand-in for the Remote account service, its relay and the host behind it, on 127.0.0.1, written
// from the app's calls in remote/RemoteApi.kt and remote/RemoteConnection.kt: login providers, the
// browser (QR) login (start, poll, and a plain sign-in page at the scan URL that completes the login
// for ?email=), e-mail login (an account is made at its first login; later logins need the same
// password), me, device registration, token refresh, the device list, one device, presence and
// revoke; and `/ws/v1/connect` (hello, connect.request without WebRTC: only the relay path over the
// control socket is offered, ping/pong, secure.handshake as the Noise IK responder, relay frames).
// The host device (one, a member of every account) decrypts rpc.requests and hands them on to the
// DSH harness at [dsh] (its launch URL with ?token=): harness.remote.call -> POST /api/<endpoint>,
// harness.remote.stream.open/close -> open/cancel on its /api/remote.mux socket (frames come back as
// harness.remote.frame events), workspace.upload.* -> a file in the session's directory.
// Limits: frames over 64 KiB would need FragmentCodec's hidden magic and are refused; TURN credentials
// are not served, as no WebRTC path is offered (its native library cannot load here) and the app asks only then.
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
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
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

/**
 * Serves the account HTTP API from one route dispatcher over in-memory maps: an e-mail login or a
 * completed QR login yields a five-minute code in codes, which /devices/register exchanges for a
 * device with access and refresh tokens that later requests send as a Bearer token. Each upgraded
 * control socket gets its own Link, which must see hello, then connect.request, then
 * secure.handshake before relay frames are accepted, since each step checks state set by the one
 * before. The handshake leaves the Link's send and receive ciphers and counters, which incoming
 * relay decryption and outgoing answers and mux events share under the Link's lock. Each
 * rpc.request runs on its own thread, and the DSH auth cookie and the mux socket are fetched on
 * first use and then reused for that Link.
 */
class RemoteStandIn(private val dsh: String) : AutoCloseable {
    private class Device(val id: String, val account: String, val role: String, val name: String, val platform: String, val identity: String) {
        var access = ""; var accessExpires = 0L; var refresh = ""; var refreshExpires = 0L
    }
    private class QrLogin(val expires: Long) { @Volatile var account: String? = null }
    private class Refused(val code: Int, val kind: String, message: String) : Exception(message)

    private val hostKey = random()
    /** The host device behind the relay. */
    private val host = Device(UUID.randomUUID().toString(), "", "host", "工作站", "linux", b64u(publicKey(hostKey)))
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = serve(request) }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    val url = "http://127.0.0.1:${server.port}"
    /** How many of the next connect.requests go unanswered, as from a host that is slow to accept. */
    @Volatile var unansweredConnects = 0
    private val passwords = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, Pair<String, Long>>()
    private val logins = ConcurrentHashMap<String, QrLogin>()
    private val devices = ConcurrentHashMap<String, Device>()
    private val http = OkHttpClient.Builder().followRedirects(false).build()
    private val dshBase = dsh.toHttpUrl().newBuilder().query(null).build().toString().trimEnd('/')

    private fun route(method: String, path: String, query: Map<String, String>, token: String, body: JsonObject): JsonObject {
        val now = System.currentTimeMillis()
        val parts = path.split('/')
        return when {
            method == "GET" && path == "/api/v1/auth/oauth/providers" ->
                obj("items" to listOf(obj("id" to "browser", "displayName" to "浏览器登录", "qrStartUrl" to "/api/v1/auth/oauth/browser/qr")))
            method == "POST" && path == "/api/v1/auth/oauth/browser/qr" -> {
                val id = b64u(random())
                logins[id] = QrLogin(now + 300_000)
                obj("loginId" to id, "scanUrl" to "/signin/$id", "expiresIn" to 300)
            }
            // The sign-in page the scan URL opens: signing in there completes the login.
            method == "GET" && parts.size == 3 && parts[1] == "signin" -> {
                val login = logins[parts[2]]?.takeIf { it.expires > now } ?: throw Refused(404, "LOGIN_EXPIRED", "登录已过期")
                login.account = query["email"] ?: "browser"
                obj("signedIn" to login.account)
            }
            method == "GET" && path.startsWith("/api/v1/auth/oauth/qr/") -> {
                val login = logins[path.substringAfterLast('/')]
                val account = login?.account
                when {
                    login == null || login.expires < now -> obj("status" to "expired")
                    account == null -> obj("status" to "pending")
                    else -> { logins.remove(path.substringAfterLast('/')); obj("status" to "complete", "token" to code(account)) }
                }
            }
            method == "POST" && path == "/api/v1/auth/login" -> {
                val email = body.str("email")
                if (email.isBlank() || body.str("password").isEmpty()) throw Refused(400, "INVALID_REQUEST", "请填写邮箱和密码")
                if (passwords.getOrPut(email) { body.str("password") } != body.str("password")) throw Refused(401, "INVALID_CREDENTIALS", "邮箱或密码错误")
                obj("token" to code(email))
            }
            method == "GET" && path == "/api/v1/auth/me" -> obj("account" to account(token))
            method == "POST" && path == "/api/v1/devices/register" -> {
                val account = codes[token]?.takeIf { it.second > now }?.first ?: throw Refused(401, "UNAUTHORIZED", "登录已失效")
                val d = body["device"].o()
                if (d.str("role") != "client" || unb64u(d.str("identityKey")).size != 32 || devices.containsKey(d.str("deviceId"))) throw Refused(400, "INVALID_DEVICE", "设备信息无效")
                issue(Device(d.str("deviceId"), account, "client", d.str("name"), d.str("platform"), d.str("identityKey")).also { devices[it.id] = it })
            }
            method == "POST" && path == "/api/v1/auth/refresh" -> {
                val device = devices[body.str("deviceId")]?.takeIf { it.refresh == body.str("refreshToken") && it.refreshExpires > now }
                issue(device ?: throw Refused(401, "REFRESH_INVALID", "刷新凭据无效"))
            }
            method == "GET" && path == "/api/v1/devices" -> {
                val me = device(token)
                val all = listOf(host) + devices.values.filter { it.account == me.account }.sortedBy { it.id }
                val from = query["cursor"]?.toInt() ?: 0
                val to = minOf(all.size, from + (query["limit"]?.toInt() ?: 50))
                obj("items" to all.subList(from, to).map { JsonObject(describe(it, me.account) + obj("online" to (it === host))) }, "nextCursor" to if (to < all.size) to.toString() else "")
            }
            method == "GET" && parts.size == 5 && path.startsWith("/api/v1/devices/") -> {
                val me = device(token)
                val d = (if (parts[4] == host.id) host else devices[parts[4]]?.takeIf { it.account == me.account }) ?: throw Refused(404, "NOT_FOUND", "设备不存在")
                describe(d, me.account)
            }
            method == "GET" && parts.size == 6 && parts[5] == "presence" -> { device(token); obj("online" to (parts[4] == host.id)) }
            method == "DELETE" && path == "/api/v1/devices/self" -> { devices.remove(device(token).id); obj() }
            else -> throw Refused(404, "NOT_FOUND", "无此接口")
        }
    }

    private fun describe(d: Device, account: String) = obj("deviceId" to d.id, "name" to d.name, "role" to d.role, "platform" to d.platform,
        "identityKey" to d.identity, "membershipId" to "membership-" + b64u(MessageDigest.getInstance("SHA-256").digest((account + d.id).toByteArray())).take(16))

    private fun code(account: String) = b64u(random()).also { codes[it] = account to System.currentTimeMillis() + 300_000 }

    private fun account(token: String) = codes[token]?.takeIf { it.second > System.currentTimeMillis() }?.first ?: device(token).account

    private fun device(token: String) = devices.values.find { it.access == token && it.accessExpires > System.currentTimeMillis() } ?: throw Refused(401, "UNAUTHORIZED", "设备认证失效")

    private fun issue(device: Device): JsonObject {
        val now = System.currentTimeMillis()
        device.access = b64u(random()); device.accessExpires = now + 900_000; device.refresh = b64u(random()); device.refreshExpires = now + 30 * 86_400_000L
        return obj("accessToken" to device.access, "accessTokenExpiresAt" to device.accessExpires, "refreshToken" to device.refresh, "refreshTokenExpiresAt" to device.refreshExpires)
    }

    // HTTP/1.1 (MockWebServer), and the WebSocket upgrade for /ws/v1/connect.
    private fun serve(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        // The app's server address keeps its trailing slash (RemoteApi.normalize's trimmed characters are hidden), so "//ws/…" arrives.
        val path = url.encodedPath.replace(Regex("^/+"), "/")
        if (request.getHeader("Upgrade").equals("websocket", true) && path == "/ws/v1/connect") return MockResponse().withWebSocketUpgrade(Link())
        val body = request.body.readUtf8()
        val (code, json) = try {
            200 to route(request.method!!, path, url.queryParameterNames.associateWith { url.queryParameter(it)!! }, request.getHeader("Authorization").orEmpty().removePrefix("Bearer "), if (body.isEmpty()) obj() else Json.parseToJsonElement(body).o())
        } catch (e: Refused) { e.code to obj("error" to obj("code" to e.kind, "message" to e.message)) }
        return MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toString())
    }

    /** One control socket: a client device, its connection to the host, and the host's side of the encrypted channel. */
    private inner class Link : WebSocketListener() {
        private lateinit var socket: WebSocket
        private var client: Device? = null
        private var connection = ""
        private var sender: CipherState? = null
        private var receiver: CipherState? = null
        private var sent = 0L
        private var received = 0L
        private var cookie = ""
        private var mux: WebSocket? = null
        private val uploads = ConcurrentHashMap<String, Pair<JsonObject, ByteArrayOutputStream>>()

        override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
        // A failed check drops the socket.
        override fun onMessage(webSocket: WebSocket, text: String) { runCatching { message(Json.parseToJsonElement(text).o()) }.onFailure { webSocket.cancel() } }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { mux?.cancel() }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { mux?.cancel() }

        private fun message(j: JsonObject) {
            val p = j["payload"].o()
            val device = client
            when (j.str("type")) {
                "hello" -> {
                    val d = devices[p.str("deviceId")]?.takeIf { it.access == p.str("accessToken") && it.accessExpires > System.currentTimeMillis() }
                        ?: return control("error", obj("code" to "UNAUTHORIZED", "message" to "设备认证失效"))
                    client = d
                    control("hello.ack", obj("capabilities" to listOf("transport.relay"), "heartbeatIntervalMs" to 25_000))
                }
                "connect.request" -> {
                    if (device == null || p.str("hostDeviceId") != host.id) return control("connect.rejected", obj("code" to "HOST_UNAVAILABLE", "message" to "主机不可用"))
                    if (unansweredConnects > 0) return run { unansweredConnects -= 1 }
                    connection = UUID.randomUUID().toString()
                    control("connect.accepted", obj("connectionId" to connection, "hostDeviceId" to host.id))
                }
                "secure.handshake" -> {
                    check(device != null && p.str("connectionId") == connection && p["step"].l() == 1L)
                    val handshake = HandshakeState("Noise_IK_25519_ChaChaPoly_SHA256", HandshakeState.RESPONDER)
                    handshake.localKeyPair.setPrivateKey(hostKey, 0)
                    val prologue = "DSH-REMOTE$connection${host.id}${device.id}".toByteArray()
                    handshake.setPrologue(prologue, 0, prologue.size)
                    handshake.start()
                    val incoming = unb64u(p.str("data")); val scratch = ByteArray(65_535)
                    handshake.readMessage(incoming, 0, incoming.size, scratch, 0)
                    // Only the registered key of the device that said hello may open the channel.
                    val key = ByteArray(32).also { handshake.remotePublicKey.getPublicKey(it, 0) }
                    check(b64u(key) == device.identity) { "unknown device key" }
                    val hello = obj("deviceId" to host.id).toString().toByteArray()
                    val n = handshake.writeMessage(scratch, 0, hello, 0, hello.size)
                    val pair = handshake.split(); sender = pair.sender; receiver = pair.receiver
                    control("secure.handshake", obj("connectionId" to connection, "targetDeviceId" to device.id, "step" to 2, "data" to b64u(scratch.copyOf(n))))
                }
                "relay" -> {
                    check(p.str("connectionId") == connection && p.str("targetDeviceId") == host.id)
                    val data = unb64u(p.str("ciphertext")); val plain = ByteArray(data.size)
                    val n = synchronized(this) { check(p["counter"].l() == received++); receiver!!.decryptWithAd(null, data, 0, plain, 0, data.size) }
                    val request = Json.parseToJsonElement(String(plain, 0, n)).o()
                    if (request.str("type") == "rpc.request") thread(isDaemon = true) {
                        val call = request["payload"].o()
                        val answer = runCatching { rpc(call.str("method"), call["params"].o()) }.fold(
                            { "rpc.response" to obj("requestId" to request.str("id"), "result" to it) },
                            { "rpc.error" to obj("requestId" to request.str("id"), "code" to "HOST_ERROR", "message" to (it.message ?: "主机执行失败")) })
                        runCatching { secure(answer.first, answer.second) }
                    }
                }
                "ping" -> control("pong", obj("nonce" to p["nonce"]))
            }
        }

        private fun rpc(method: String, params: JsonObject): JsonObject = when (method) {
            "harness.transport.describe" -> obj("capabilities" to listOf("harness.remote.v3", "workspace.upload.v1"))
            "harness.remote.call" -> harness(params.str("endpoint"), params["payload"].o())
            "harness.remote.stream.open" -> {
                muxSocket().send(obj("type" to "open", "streamId" to params["streamId"], "endpoint" to params["endpoint"], "payload" to params["payload"]).toString()); obj()
            }
            "harness.remote.stream.close" -> { mux?.send(obj("type" to "cancel", "streamId" to params["streamId"]).toString()); obj() }
            "workspace.upload.open" -> {
                check(params["totalBytes"].l() in 0..20L * 1024 * 1024) { "文件过大" }
                uploads[params.str("uploadId")] = params to ByteArrayOutputStream()
                obj("uploadId" to params.str("uploadId"), "chunkBytes" to 16_384)
            }
            "workspace.upload.chunk" -> {
                val (_, bytes) = uploads[params.str("uploadId")] ?: error("上传不存在")
                check(params["offset"].l() == bytes.size().toLong()) { "上传偏移不符" }
                bytes.write(Base64.getDecoder().decode(params.str("data")))
                obj("uploadId" to params.str("uploadId"), "receivedBytes" to bytes.size())
            }
            "workspace.upload.commit" -> {
                val (open, bytes) = uploads.remove(params.str("uploadId")) ?: error("上传不存在")
                check(bytes.size().toLong() == open["totalBytes"].l()) { "上传不完整" }
                val sessions = harness("session/list", obj("args" to obj("_request" to obj())))["value"].o()["items"].a()
                val cwd = sessions.map { it.o() }.find { it.str("sessionId") == params.str("sessionId") }?.str("cwd") ?: error("会话不存在")
                val name = File(open.str("name")).name
                File(cwd, name).writeBytes(bytes.toByteArray())
                obj("uploadId" to params.str("uploadId"), "name" to name, "path" to "./$name", "bytes" to bytes.size())
            }
            "workspace.upload.abort" -> { uploads.remove(params.str("uploadId")); obj() }
            else -> error("未知方法 $method")
        }

        /** One DSH RPC as the harness's own client sends it; its result ({ok, value | error}) goes back unchanged. */
        private fun harness(endpoint: String, payload: JsonObject): JsonObject {
            val body = obj("type" to "client-request", "rpcId" to UUID.randomUUID().toString(), "method" to endpoint, "payload" to payload).toString()
            http.newCall(dshRequest("$dshBase/api/$endpoint").post(body.toRequestBody("application/json".toMediaType())).build()).execute().use {
                if (!it.isSuccessful) return obj("ok" to false, "error" to obj("message" to "DSH HTTP ${it.code}"))
                return Json.parseToJsonElement(it.body!!.string()).o()["result"].o()
            }
        }

        /** The DSH login (launch URL -> auth cookie) once per link, then requests carry the cookie. */
        @Synchronized private fun dshRequest(url: String): Request.Builder {
            if (cookie.isEmpty()) http.newCall(Request.Builder().url(dsh).build()).execute().use { response ->
                cookie = response.headers.values("Set-Cookie").map { it.substringBefore(';') }.firstOrNull { it.startsWith("dsh-auth-") } ?: error("DSH 登录失败")
            }
            return Request.Builder().url(url).header("Cookie", cookie)
        }

        @Synchronized private fun muxSocket(): WebSocket = mux ?: run {
            val opened = CompletableFuture<Unit>()
            http.newWebSocket(dshRequest(dshBase.replaceFirst("http", "ws") + "/api/remote.mux").build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { opened.complete(Unit) }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val f = Json.parseToJsonElement(text).o()
                    runCatching {
                        when (f.str("type")) {
                            "item" -> secure("event", obj("event" to "harness.remote.frame", "data" to obj("streamId" to f["streamId"], "value" to f["value"])))
                            "error" -> secure("event", obj("event" to "harness.remote.stream.closed", "data" to obj("streamId" to f["streamId"], "reason" to f["error"].o()["message"])))
                        }
                    }
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { opened.completeExceptionally(t) }
            }).also { opened.get(); mux = it }
        }

        /** An envelope to the client through the encrypted channel, as a relay frame on this socket. */
        private fun secure(type: String, payload: JsonObject) = synchronized(this) {
            val plain = envelope(type, payload).toString().toByteArray()
            require(plain.size <= 65_519) { "帧超过 64 KiB：分片需要 FragmentCodec 的隐藏标记" }
            val cipher = ByteArray(plain.size + 16)
            val n = sender!!.encryptWithAd(null, plain, 0, cipher, 0, plain.size)
            control("relay", obj("connectionId" to connection, "targetDeviceId" to client!!.id, "counter" to sent++, "ciphertext" to b64u(cipher.copyOf(n))))
        }

        private fun control(type: String, payload: JsonObject) { socket.send(envelope(type, payload).toString()) }
    }

    override fun close() {
        runCatching { server.shutdown() }
        http.dispatcher.executorService.shutdown(); http.connectionPool.evictAll()
    }

    private companion object {
        fun random() = ByteArray(32).also(SecureRandom()::nextBytes)
        fun envelope(type: String, payload: JsonObject) = obj("v" to 1, "id" to UUID.randomUUID().toString(), "type" to type, "timestamp" to System.currentTimeMillis(), "payload" to payload)
    }
}
