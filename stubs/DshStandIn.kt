// Stand-in for the DSH harness: token login (GET /?token=T -> 302 + Set-Cookie dsh-auth-…), RPC as
// POST /api/<endpoint> (client-request -> server-response), the multiplexed WebSocket /api/remote.mux
// (open/cancel/item/error frames: $events, workspace/follow, session/follow, terminal/attach) and
// POST /api/session/uploadFileBinary, written from the calls in protocol/DshClient.kt. It serves
// 127.0.0.1 only. Sessions and history live in memory; workspaces are real folders and files are
// read from the session's cwd; terminals run a real /bin/sh.
// The agent's rule: a prompt P gets the streamed reply "echo: P" (plus "\n<name>: <n> bytes" per
// attached file). "approve:X" first raises an approval for X and replies "approved: X" or
// "denied: X"; "ask:Q" raises question Q (options yes/no) and replies "answered: <selected> <text>"
// or "declined". A stopped turn ends without a reply.
package stubs

import com.alteria.app.data.WireJson
import com.alteria.app.data.a
import com.alteria.app.data.l
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.s
import com.alteria.app.data.str
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class DshStandIn(folders: List<File>, val token: String = UUID.randomUUID().toString(), port: Int = 0) : AutoCloseable {
    /** Terminal outputs still to drop, as a harness shedding output under load: the sequence still advances. */
    val droppedOutputs = AtomicInteger()
    /** Runs before each readBytes chunk is read; a test may change the file meanwhile. */
    @Volatile var beforeRead: (() -> Unit)? = null

    private class Workspace(val id: String, val dir: File)
    private class Turn(val content: List<JsonElement>) { @Volatile var cancelled = false; @Volatile var eventId = "" }
    private class Session(val id: String, val cwd: File, val workspaceId: String) {
        var title = ""; var updatedAt = System.currentTimeMillis(); var model = ""; var turns = 0
        val records = mutableListOf<JsonObject>()
        val queue = CopyOnWriteArrayList<Turn>()
        val worker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    }
    private class Stream(val socket: WebSocket, val id: String, val endpoint: String, val key: String)
    private inner class Terminal(val id: String, val sessionId: String, cwd: File) {
        val process: Process = ProcessBuilder("/bin/sh").directory(cwd).redirectErrorStream(true).start()
        var sequence = 0L
        val screen = StringBuilder()

        init {
            thread(isDaemon = true) {
                val reader = process.inputStream.reader()
                val buffer = CharArray(4096)
                while (true) { val n = reader.read(buffer); if (n < 0) break; output(String(buffer, 0, n)) }
                process.waitFor()
                synchronized(this) { send("terminal/attach", id, state()) }
            }
        }

        fun state() = obj("type" to "state", "info" to obj("state" to if (process.isAlive) "running" else "exited"))

        @Synchronized fun output(text: String) {
            sequence += 1
            screen.append(text).also { if (it.length > 65536) it.delete(0, it.length - 65536) }
            if (droppedOutputs.getAndUpdate { maxOf(0, it - 1) } > 0) return
            send("terminal/attach", id, obj("type" to "output", "sequence" to sequence, "data" to text))
        }

        @Synchronized fun attach(stream: Stream) {
            streams += stream
            item(stream, obj("type" to "snapshot", "sequence" to sequence, "screen" to screen.toString()))
            item(stream, state())
        }
    }

    private val server = MockWebServer()
    private val cookie = "dsh-auth-${UUID.randomUUID().toString().take(8)}=${UUID.randomUUID()}"
    private val workspaces = folders.map { it.canonicalFile }.map { Workspace("ws-${it.name}", it) }
    private val sessions = ConcurrentHashMap<String, Session>()
    private val archived = ConcurrentHashMap.newKeySet<String>()
    private val streams = CopyOnWriteArrayList<Stream>()
    private val clients = ConcurrentHashMap<WebSocket, String>()
    private val asked = ConcurrentHashMap<String, Pair<JsonObject, CompletableFuture<JsonObject?>>>()
    private val uploads = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val terminals = ConcurrentHashMap<String, Terminal>()

    init {
        LOG.level = Level.WARNING
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = serve(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    val url: String get() = "http://127.0.0.1:${server.port}"
    val loginUrl: String get() = "$url/?token=$token"

    /** Creates a session in [cwd] (or the workspace's folder); the same call serves session/create. */
    fun createSession(cwd: String, workspaceId: String = ""): String {
        val workspace = workspaces.firstOrNull { it.id == workspaceId }
        require(workspaceId.isBlank() || workspace != null) { "工作区不存在：$workspaceId" }
        val dir = File(cwd.ifBlank { workspace?.dir?.path ?: workspaces.first().dir.path }).canonicalFile
        require(dir.isDirectory) { "目录不存在：$cwd" }
        val owner = workspace ?: workspaces.firstOrNull { dir.path == it.dir.path || dir.path.startsWith(it.dir.path + "/") }
        val session = Session(UUID.randomUUID().toString(), dir, owner?.id.orEmpty())
        sessions[session.id] = session
        owner?.let { send("workspace/follow", "", obj("type" to "upsert", "workspace" to workspaceJson(it))) }
        hostEmit("api-session/added", session.id)
        return session.id
    }

    /** Runs one turn of the agent on [text] and returns when it has ended. */
    fun prompt(sessionId: String, text: String) {
        submit(session(sessionId), listOf(obj("type" to "text", "text" to text))).get(60, TimeUnit.SECONDS)
    }

    override fun close() {
        sessions.values.forEach { s -> s.queue.forEach { cancel(it) }; s.worker.shutdownNow() }
        terminals.values.forEach { it.process.destroyForcibly() }
        runCatching { server.shutdown() }
    }

    private fun serve(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (request.method == "GET" && path == "/" && url.queryParameter("token") != null) {
            return if (url.queryParameter("token") != token) MockResponse().setResponseCode(401)
            else MockResponse().setResponseCode(302).addHeader("Location", "/").addHeader("Set-Cookie", "$cookie; Path=/; HttpOnly; SameSite=Strict")
        }
        if (request.getHeader("Cookie").orEmpty().split(';').none { it.trim() == cookie }) return MockResponse().setResponseCode(401)
        if (path == "/api/remote.mux") return MockResponse().withWebSocketUpgrade(Mux())
        if (request.method != "POST" || !path.startsWith("/api/")) return MockResponse().setResponseCode(404)
        if (path == "/api/session/uploadFileBinary") {
            val reply = runCatching {
                session(url.queryParameter("sessionId").orEmpty())
                val receipt = UUID.randomUUID().toString()
                uploads[receipt] = url.queryParameter("name").orEmpty() to request.body.readByteArray()
                obj("ok" to true, "value" to obj("receiptId" to receipt))
            }.getOrElse { obj("ok" to false, "error" to obj("message" to it.message)) }
            return json(reply)
        }
        val body = WireJson.parseToJsonElement(request.body.readUtf8()).o()
        val result = runCatching { obj("ok" to true, "value" to call(url.pathSegments.drop(1).joinToString("/"), body["payload"].o()["args"].o())) }
            .getOrElse { obj("ok" to false, "error" to obj("message" to (it.message ?: it.toString()))) }
        return json(obj("type" to "server-response", "rpcId" to body.str("rpcId"), "result" to result))
    }

    private fun json(value: JsonObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(value.toString())

    private fun call(endpoint: String, args: JsonObject): JsonElement {
        val request = args["request"].o()
        return when (endpoint) {
            "session/list" -> obj("items" to sessions.values.sortedByDescending { it.updatedAt }.map { s ->
                obj("sessionId" to s.id, "title" to s.title, "cwd" to s.cwd.path, "running" to s.queue.isNotEmpty(), "updatedAt" to s.updatedAt,
                    "workspaceId" to s.workspaceId, "origin" to "user", "blank" to synchronized(s) { s.records.none { isMessage(it) } },
                    "projections" to obj("values" to obj("title" to s.title)))
            })
            "session/projections" -> session(request.str("sessionId")).let { obj("values" to obj("title" to it.title)) }
            "session/create" -> obj("sessionId" to createSession(request.str("cwd"), request.str("workspaceId")))
            "session/prompt" -> { submit(session(request.str("sessionId")), request["content"].a()); obj("requestId" to request.str("requestId")) }
            "session/cancel" -> { session(request.str("sessionId")).queue.forEach { cancel(it) }; obj() }
            "session/modelCatalog" -> obj("groups" to listOf(obj("id" to PROVIDER, "models" to MODELS.map { obj("id" to it, "name" to it.uppercase()) })))
            "session/selectModel" -> {
                require(request.str("provider") == PROVIDER && request.str("model") in MODELS) { "未知模型：${request.str("model")}" }
                session(request.str("sessionId")).model = request.str("model"); obj()
            }
            "session/rename" -> session(request.str("sessionId")).let { s ->
                synchronized(s) { s.title = request.str("title"); record(s, "session/title", obj("title" to s.title)) }; obj()
            }
            "session/page" -> session(request["address"].o().str("sessionId")).let { s ->
                synchronized(s) {
                    val end = s.records.count { it["seq"].l() < request["beforeSeq"].l() && it["seq"].l() <= request["throughSeq"].l() }
                    val max = request["maxMessages"].l().toInt()
                    val start = windowStart(s.records, end, max, max, Int.MAX_VALUE)
                    obj("records" to s.records.subList(start, end).map { obj("event" to it) }, "hasMore" to hasMessages(s.records, start))
                }
            }
            "\$events/result" -> {
                require(args.str("clientId") in clients.values) { "未知客户端" }
                val (_, answer) = asked.remove(args.str("eventId")) ?: error("此请求已结束")
                answer.complete(args["outcome"].o()); obj()
            }
            "workspace/archiveSession", "workspace/unarchiveSession" -> {
                val id = session(request.str("sessionId")).id
                if (endpoint.endsWith("/archiveSession")) archived += id else archived -= id
                send("workspace/follow", "", obj("type" to "archived", "archivedSessionIds" to archived.toList())); obj()
            }
            "workspaceFiles/list" -> {
                val dir = file(args, args.str("path"))
                require(dir.isDirectory) { "不是目录：${args.str("path")}" }
                obj("entries" to dir.listFiles().orEmpty().sortedBy { it.name }.map {
                    obj("name" to it.name, "type" to if (it.isDirectory) "directory" else "file", "size" to it.length())
                })
            }
            "workspaceFiles/stat" -> file(args, args.str("path")).let { f ->
                require(f.isFile) { "文件不存在：${args.str("path")}" }
                obj("type" to "file", "bytes" to f.length(), "version" to version(f))
            }
            "workspaceFiles/readBytes" -> {
                beforeRead?.invoke()
                val f = file(args, args.str("path"))
                val range = args["options"].o()["range"].o()
                val offset = range["offset"].l()
                RandomAccessFile(f, "r").use { raf ->
                    val data = ByteArray(minOf(range["length"].l(), 65536L, maxOf(0L, raf.length() - offset)).toInt())
                    raf.seek(offset); raf.readFully(data)
                    obj("version" to version(f), "offset" to offset, "data" to Base64.getEncoder().encodeToString(data), "eof" to (offset + data.size >= raf.length()))
                }
            }
            "terminal/create" -> {
                val s = session(args.str("agentId"))
                val id = request.str("id").ifBlank { UUID.randomUUID().toString() }
                require(!terminals.containsKey(id)) { "终端已存在" }
                terminals[id] = Terminal(id, s.id, s.cwd)
                obj("id" to id, "title" to "sh")
            }
            "terminal/close" -> {
                val terminal = terminals[args.str("id")]?.takeIf { it.sessionId == args.str("agentId") } ?: error("终端不存在")
                terminals.remove(terminal.id); terminal.process.destroy(); obj()
            }
            else -> error("未知接口：$endpoint")
        }
    }

    private fun session(id: String) = sessions[id] ?: error("会话不存在：$id")

    private fun file(args: JsonObject, path: String): File {
        val root = session(args.str("workspaceFileScopeId")).cwd
        val f = File(root, path.ifBlank { "." }).canonicalFile
        require(f.path == root.path || f.path.startsWith(root.path + "/")) { "文件路径超出当前工作区" }
        return f
    }

    private fun version(f: File) = Files.readAttributes(f.toPath(), BasicFileAttributes::class.java)
        .let { "${it.lastModifiedTime().to(TimeUnit.NANOSECONDS)}-${it.size()}" }

    private fun workspaceJson(w: Workspace) = obj("workspaceId" to w.id, "title" to w.dir.name, "path" to w.dir.path,
        "sessionIds" to sessions.values.filter { it.workspaceId == w.id }.map { it.id })

    // Streams and frames.

    private fun item(stream: Stream, value: JsonObject) {
        stream.socket.send(obj("type" to "item", "streamId" to stream.id, "value" to value).toString())
    }

    private fun send(endpoint: String, key: String, value: JsonObject) =
        streams.filter { it.endpoint == endpoint && it.key == key }.forEach { item(it, value) }

    private fun hostEmit(event: String, vararg args: Any) = send("\$events", "", obj("type" to "emit", "event" to event, "args" to args.toList()))

    private inner class Mux : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { WireJson.parseToJsonElement(text).o() }.getOrElse { return }
            val id = frame.str("streamId")
            try {
                when (frame.str("type")) {
                    "open" -> open(webSocket, id, frame.str("endpoint"), frame["payload"].o()["args"].o())
                    "cancel" -> streams.removeIf { it.socket == webSocket && it.id == id }
                    "item" -> write(webSocket, id, frame["value"].o())
                }
            } catch (e: Exception) {
                webSocket.send(obj("type" to "error", "streamId" to id, "error" to obj("message" to (e.message ?: e.toString()))).toString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); drop(webSocket) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = drop(webSocket)

        private fun drop(webSocket: WebSocket) { streams.removeIf { it.socket == webSocket }; clients.remove(webSocket) }
    }

    private fun open(socket: WebSocket, id: String, endpoint: String, args: JsonObject) {
        when (endpoint) {
            "\$events" -> {
                val clientId = UUID.randomUUID().toString()
                clients[socket] = clientId
                val stream = Stream(socket, id, endpoint, "").also { streams += it }
                item(stream, obj("type" to "ready", "clientId" to clientId))
                asked.values.forEach { item(stream, it.first) }
            }
            "workspace/follow" -> {
                val stream = Stream(socket, id, endpoint, "").also { streams += it }
                item(stream, obj("type" to "baseline", "value" to obj("items" to workspaces.map { workspaceJson(it) }, "archivedSessionIds" to archived.toList())))
            }
            "session/follow" -> {
                val request = args["request"].o()
                val s = session(request["address"].o().str("sessionId"))
                val window = request["turnWindow"].o()
                synchronized(s) {
                    val stream = Stream(socket, id, endpoint, s.id).also { streams += it }
                    val start = windowStart(s.records, s.records.size, request["maxMessages"].l().toInt(), window["minMessages"].l().toInt(), window["minTurns"].l().toInt())
                    item(stream, obj("type" to "snapshot", "cursor" to s.records.size, "hasMore" to hasMessages(s.records, start),
                        "records" to s.records.drop(start).map { obj("event" to it) }, "projections" to obj("running" to s.queue.isNotEmpty(), "title" to s.title)))
                }
            }
            "terminal/attach" -> {
                val terminal = terminals[args.str("id")]?.takeIf { it.sessionId == args.str("agentId") } ?: error("终端不存在")
                terminal.attach(Stream(socket, id, endpoint, terminal.id))
            }
            else -> error("未知数据流：$endpoint")
        }
    }

    /** Terminal input: written to the shell's stdin, then acknowledged with the same sequence. */
    private fun write(socket: WebSocket, streamId: String, value: JsonObject) {
        if (!streamId.startsWith("terminal:") || value.str("type") != "write") return
        val terminal = terminals[streamId.removePrefix("terminal:")]
        val refusal = if (terminal == null || !terminal.process.isAlive) "终端已结束" else runCatching {
            terminal.process.outputStream.apply { write(value.str("data").toByteArray()); flush() }; ""
        }.getOrElse { it.message ?: "写入失败" }
        val ack = if (refusal.isEmpty()) obj("type" to "ack", "sequence" to value["sequence"]) else obj("type" to "ack", "sequence" to value["sequence"], "refusal" to refusal)
        socket.send(obj("type" to "item", "streamId" to streamId, "value" to ack).toString())
    }

    // History: records are {seq, type, data}; a turn starts at its user/message.

    private fun isMessage(e: JsonObject) = e.str("type") in setOf("user/message", "assistant/message")

    private fun hasMessages(records: List<JsonObject>, end: Int) = records.take(end).any { isMessage(it) }

    /** The window ends at [end] and reaches back whole turns until it holds minTurns turns or minMessages messages, at most maxMessages. */
    private fun windowStart(records: List<JsonObject>, end: Int, maxMessages: Int, minMessages: Int, minTurns: Int): Int {
        var start = end; var messages = 0; var turns = 0
        while (start > 0) {
            val e = records[start - 1]
            if (isMessage(e) && messages + 1 > maxMessages) break
            start -= 1
            if (isMessage(e)) messages += 1
            if (e.str("type") == "user/message" && (++turns >= minTurns || messages >= minMessages)) break
        }
        return start
    }

    private fun record(s: Session, type: String, data: JsonObject) = synchronized(s) {
        val event = obj("seq" to s.records.size + 1, "type" to type, "data" to data, "at" to System.currentTimeMillis())
        s.records += event
        s.updatedAt = System.currentTimeMillis()
        send("session/follow", s.id, obj("type" to "event", "event" to event))
    }

    // The agent.

    private fun submit(s: Session, content: List<JsonElement>): Future<*> {
        val blocks = content.map { block ->
            if (block.o().str("type") != "file") block
            else uploads.remove(block.o().str("receiptId"))?.let { (name, bytes) -> obj("type" to "file", "attachment" to obj("name" to name, "size" to bytes.size)) }
                ?: error("附件凭据无效")
        }
        val turn = Turn(blocks).also { s.queue += it }
        return s.worker.submit { try { run(s, turn) } finally { s.queue -= turn } }
    }

    private fun cancel(turn: Turn) {
        turn.cancelled = true
        asked.remove(turn.eventId)?.let { (_, answer) -> answer.complete(null) }
    }

    private fun run(s: Session, turn: Turn) {
        if (turn.cancelled) return
        val number = synchronized(s) { ++s.turns }
        record(s, "user/message", obj("content" to turn.content, "source" to obj("kind" to "user")))
        record(s, "turn/start", obj("turn" to number))
        hostEmit("api-session/status", s.id, true)
        val text = turn.content.filter { it.o().str("type") == "text" }.joinToString("\n") { it.o().str("text") }
        val reply = when {
            text.startsWith("approve:") -> text.removePrefix("approve:").trim().let { action ->
                ask(s, turn, "approval/request", obj("toolName" to "shell", "reason" to action, "displayReason" to obj("zh" to "运行：$action")))
                    ?.let { if (it["value"].s() == "allowed-once") "approved: $action" else "denied: $action" }
            }
            text.startsWith("ask:") -> ask(s, turn, "user-questions/request", obj("questions" to listOf(obj("id" to "q1", "question" to text.removePrefix("ask:").trim(),
                "options" to listOf(obj("label" to "yes"), obj("label" to "no")), "multiSelect" to false))))?.let { outcome ->
                if (outcome.str("kind") != "result") "declined"
                else "answered: " + outcome["value"].o()["answers"].a().joinToString("; ") { a -> (a.o()["selected"].a().map { it.s() } + a.o().str("custom")).filter { it.isNotBlank() }.joinToString(" ") }
            }
            else -> "echo: $text" + turn.content.filter { it.o().str("type") == "file" }.joinToString("") { "\n${it.o()["attachment"].o().str("name")}: ${it.o()["attachment"].o()["size"].l()} bytes" }
        }
        if (reply != null && !turn.cancelled) stream(s, number, reply, turn)
        record(s, "turn/end", obj("turn" to number, "reason" to if (turn.cancelled) "cancelled" else "done"))
        hostEmit("api-session/status", s.id, false)
    }

    /** Raises an approval or question on host-events and waits for its outcome; null once the turn is stopped. */
    private fun ask(s: Session, turn: Turn, event: String, request: JsonObject): JsonObject? {
        val eventId = UUID.randomUUID().toString()
        val answer = CompletableFuture<JsonObject?>()
        val frame = obj("type" to "waterfall", "eventId" to eventId, "event" to event, "agentId" to s.id, "request" to request)
        asked[eventId] = frame to answer
        turn.eventId = eventId
        send("\$events", "", frame)
        if (turn.cancelled) cancel(turn)
        val outcome = runCatching { answer.get(10, TimeUnit.MINUTES) }.getOrNull()
        if (outcome == null) { asked.remove(eventId); send("\$events", "", obj("type" to "cancel", "eventId" to eventId)) }
        return outcome
    }

    /** Streams the reply in chunks, then records it as the turn's assistant message. */
    private fun stream(s: Session, number: Int, reply: String, turn: Turn) {
        val attemptId = UUID.randomUUID().toString()
        fun frame(value: JsonObject) = synchronized(s) { send("session/follow", s.id, obj("type" to "assistant-stream", "frame" to value)) }
        frame(obj("type" to "start", "attemptId" to attemptId, "turn" to number, "step" to 1))
        reply.chunked(8).forEachIndexed { index, chunk ->
            if (turn.cancelled) return frame(obj("type" to "end", "attemptId" to attemptId, "outcome" to obj("kind" to "aborted")))
            frame(obj("type" to "chunk", "attemptId" to attemptId, "index" to index, "chunk" to obj("type" to "text-delta", "text" to chunk)))
            // The reply is cut into fixed 8-character chunks with 5 ms pauses in this stub, rather
            // than being streamed as a model produces it.
            Thread.sleep(5)
        }
        frame(obj("type" to "end", "attemptId" to attemptId, "outcome" to obj("kind" to "committed")))
        record(s, "assistant/message", obj("turn" to number, "step" to 1, "message" to obj("role" to "assistant", "content" to listOf(obj("type" to "text", "text" to reply)))))
    }

    private companion object {
        const val PROVIDER = "standin"
        /**
         * The catalog in this stub is one fixed provider with these two names, and selectModel
         * refuses any other, while a real harness lists the providers and models it is set up
         * with.
         */
        val MODELS = listOf("echo-small", "echo-large")
        val LOG: Logger = Logger.getLogger(MockWebServer::class.java.name)
    }
}

/** Runs the stand-in as the agent command: `--host 127.0.0.1 --port 0 --no-open`; the folder is the working directory. */
fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    require(arg("--host") in setOf(null, "127.0.0.1", "localhost")) { "only 127.0.0.1" }
    val standIn = DshStandIn(listOf(File(System.getProperty("user.dir"))), port = arg("--port")?.toInt() ?: 0)
    Runtime.getRuntime().addShutdownHook(Thread { standIn.close() })
    println("DSH stand-in: ${standIn.loginUrl}")
    System.out.flush()
    Thread.currentThread().join()
}
