// Stand-in for the Codex app-server and its CLI, on 127.0.0.1, written from the app's calls in
// protocol/CodexClient.kt, SendCliRun.kt and SshTunnel.kt (bootstrapScript, cliScript).
// App-server (`main app-server --listen ws://127.0.0.1:PORT`, or in-process with port 0): JSON-RPC over
// a WebSocket plus GET /readyz on one port: initialize; thread list/start/read/resume/turns list/
// name set/archive/unarchive/unsubscribe/metadata update; turn start/interrupt; model/list;
// project/list (one project per sub-folder of the root); fs/* on the real root folder; process/*
// running real programs (/bin/sh). Notifications: thread/started, thread/name/updated,
// thread/status/changed, turn/started, item/started, item/agentMessage/delta, item/completed,
// turn/completed, serverRequest/resolved, process/outputDelta, process/exited.
// CLI (`main exec --json … [resume ID] [--model M] [--image P] -`): prompt on stdin, JSON event lines
// (thread.started, turn.started, item.started/updated/completed, turn.completed) on stdout, exit 0.
// Threads: a new thread lives in memory until its first turn; then it is one JSON file in the state
// folder, which the CLI processes and the app-server share (as the real pair shares its sessions).
// The agent's rule: the reply to a prompt is "<model>: " followed by the prompt's words in reverse
// order ("a b c" with echo-1 -> "echo-1: c b a"), streamed word by word. A prompt "approve: CMD" asks
// for approval to run CMD (item/commandExecution/requestApproval) and waits; accepted, CMD runs under
// /bin/sh in the thread's folder and the reply is "exit <status>: <output>"; declined, "declined: CMD".
package stubs

import com.alteria.app.data.a
import com.alteria.app.data.b
import com.alteria.app.data.l
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.s
import com.alteria.app.data.str
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.URI
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class CodexRpcError(val code: Int, message: String) : Exception(message)

/** The threads: in memory until their first turn, then one JSON file each in [dir]. */
class CodexThreads(private val dir: File) {
    private val memory = ConcurrentHashMap<String, JsonObject>()

    init { dir.mkdirs() }

    private fun file(id: String) = File(dir, "$id.json")

    @Synchronized fun get(id: String): JsonObject = memory[id]
        ?: file(id).takeIf { runCatching { UUID.fromString(id) }.isSuccess && it.isFile }?.let { Json.parseToJsonElement(it.readText()).o() }
        ?: throw CodexRpcError(-32600, "thread not found: $id")

    @Synchronized fun saved(): List<JsonObject> = dir.listFiles { f -> f.name.endsWith(".json") }.orEmpty().map { Json.parseToJsonElement(it.readText()).o() }

    @Synchronized fun put(t: JsonObject): JsonObject {
        val id = t.str("id")
        if (t["turns"].a().isEmpty() && !file(id).exists()) memory[id] = t
        else {
            memory.remove(id)
            File(dir, "$id.tmp").apply { writeText(t.toString()) }.renameTo(file(id))
        }
        return t
    }

    @Synchronized fun update(id: String, change: (JsonObject) -> Map<String, JsonElement>): JsonObject = get(id).let { put(JsonObject(it + change(it))) }

    fun create(cwd: String, projectId: String = ""): JsonObject = put(obj(
        "id" to UUID.randomUUID().toString(), "name" to "", "preview" to "", "cwd" to cwd, "projectId" to projectId,
        "archived" to false, "updatedAt" to System.currentTimeMillis() / 1000, "turns" to emptyList<Any>(),
    ))

    /** Appends a finished turn; the first prompt becomes the preview. */
    fun addTurn(id: String, turnId: String, status: String, items: List<JsonObject>, prompt: String) = update(id) { t ->
        mapOf(
            "turns" to JsonArray(t["turns"].a() + obj("id" to turnId, "status" to status, "items" to items)),
            "preview" to JsonPrimitive(t.str("preview").ifBlank { prompt }),
            "updatedAt" to JsonPrimitive(System.currentTimeMillis() / 1000),
        )
    }
}

open class CodexStandIn(root: File, state: File, private val token: String = "") : Closeable {
    val root: File = root.canonicalFile
    val threads = CodexThreads(state)
    private val server = MockWebServer()
    private val pool = Executors.newCachedThreadPool { Thread(it, "codex-stand-in").apply { isDaemon = true } }
    private val sockets = ConcurrentHashMap.newKeySet<WebSocket>()
    private val waiting = ConcurrentHashMap<String, CompletableFuture<JsonObject>>()
    private val active = ConcurrentHashMap<String, Turn>()
    private val processes = ConcurrentHashMap<String, Process>()
    private val requestIds = AtomicLong()
    val port get() = server.port

    private class Turn(val id: String) {
        @Volatile var interrupted = false
        @Volatile var request = ""
    }

    fun start(port: Int = 0): CodexStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path == "/readyz" -> MockResponse().setBody("ok")
                token.isNotEmpty() && request.getHeader("Authorization") != "Bearer $token" -> MockResponse().setResponseCode(401)
                request.getHeader("Upgrade").equals("websocket", ignoreCase = true) -> MockResponse().withWebSocketUpgrade(Link())
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    /** The cursor that follows a page ending at [next] of [total] entries; null after the last page. */
    protected open fun nextCursor(next: Int, total: Int): String? = if (next < total) "$next" else null

    private inner class Link : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = Json.parseToJsonElement(text).o()
            val id = m["id"] ?: return // a notification ("initialized") needs no answer
            if (m["method"] == null) waiting.remove(id.s())?.complete(m["result"].o()) // the answer to an approval
            else pool.execute { reply(webSocket, id, m.str("method"), m["params"].o()) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets -= webSocket; webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= webSocket }
    }

    private fun reply(ws: WebSocket, id: JsonElement, method: String, p: JsonObject) {
        val after = mutableListOf<() -> Unit>()
        val answer = try {
            obj("id" to id, "result" to handle(ws, method, p, after))
        } catch (e: CodexRpcError) {
            obj("id" to id, "error" to obj("code" to e.code, "message" to e.message))
        } catch (e: Exception) {
            obj("id" to id, "error" to obj("code" to -32603, "message" to (e.message ?: e.toString())))
        }
        ws.send(answer.toString())
        after.forEach { it() }
    }

    private fun notify(method: String, params: JsonObject) {
        val text = obj("method" to method, "params" to params).toString()
        sockets.forEach { it.send(text) }
    }

    private fun note(base: JsonObject, method: String, vararg extra: Pair<String, Any?>) = notify(method, JsonObject(base + obj(*extra)))

    private fun wire(t: JsonObject, turns: Boolean = false) =
        JsonObject(t.filterKeys { turns || it != "turns" } + ("status" to obj("type" to if (active.containsKey(t.str("id"))) "active" else "idle")))

    private fun page(all: List<JsonElement>, p: JsonObject): JsonObject {
        val from = p.str("cursor").toIntOrNull() ?: 0
        val limit = p["limit"].l().toInt().takeIf { it > 0 } ?: 50
        return obj("data" to all.drop(from).take(limit), "nextCursor" to nextCursor(from + limit, all.size))
    }

    private fun projects() = root.listFiles { f -> f.isDirectory && !f.name.startsWith(".") }.orEmpty().sortedBy { it.name }
        .map { obj("id" to "project-${it.name}", "name" to it.name, "roots" to listOf(obj("path" to it.path))) }

    /** A path the client names, which must lie inside the root folder. */
    private fun file(path: String): File = File(path).canonicalFile.also {
        if (it != root && !it.path.startsWith(root.path + "/")) throw CodexRpcError(-32602, "path outside the workspace: $path")
    }

    private fun process(p: JsonObject) = processes[p.str("processHandle")] ?: throw CodexRpcError(-32600, "no such process")

    private fun handle(ws: WebSocket, method: String, p: JsonObject, after: MutableList<() -> Unit>): JsonObject {
        val id = p.str("threadId")
        return when (method) {
            "initialize" -> obj("userAgent" to "codex-stand-in/0.1")
            "thread/list" -> page(threads.saved().filter { it["archived"].b() == p["archived"].b() }.sortedByDescending { it["updatedAt"].l() }.map { wire(it) }, p)
            "project/list" -> page(projects(), p)
            "thread/start" -> {
                val projectRoot = projects().firstOrNull { it.str("id") == p.str("projectId") }?.get("roots").a().firstOrNull().o().str("path")
                val t = threads.create(file(p.str("cwd").ifBlank { projectRoot ?: root.path }).path, p.str("projectId"))
                after += { notify("thread/started", obj("thread" to wire(t))) }
                obj("thread" to wire(t))
            }
            "thread/read" -> obj("thread" to wire(threads.get(id), p["includeTurns"].b()))
            "thread/resume" -> obj("thread" to wire(threads.update(id) { emptyMap() }, !p["excludeTurns"].b()))
            "thread/turns/list" -> page(threads.get(id)["turns"].a().reversed(), p)
            "thread/name/set" -> {
                threads.update(id) { mapOf("name" to JsonPrimitive(p.str("name"))) }
                after += { notify("thread/name/updated", obj("threadId" to id, "threadName" to p.str("name"))) }
                obj()
            }
            "thread/archive", "thread/unarchive" -> { threads.update(id) { mapOf("archived" to JsonPrimitive(method == "thread/archive")) }; obj() }
            "thread/unsubscribe" -> { threads.get(id); obj("status" to "unsubscribed") }
            "thread/metadata/update" -> { threads.update(id) { mapOf("projectId" to JsonPrimitive(p.str("projectId"))) }; obj() }
            "turn/start" -> {
                val t = threads.get(id)
                val turn = Turn(UUID.randomUUID().toString())
                if (active.putIfAbsent(id, turn) != null) throw CodexRpcError(-32600, "a turn is already running")
                after += { pool.execute { runTurn(ws, t, turn, p) } }
                obj("turn" to obj("id" to turn.id, "status" to "inProgress", "items" to emptyList<Any>()))
            }
            "turn/interrupt" -> {
                val turn = active[id]?.takeIf { it.id == p.str("turnId") } ?: throw CodexRpcError(-32600, "no running turn ${p.str("turnId")}")
                turn.interrupted = true
                waiting.remove(turn.request)?.complete(obj())
                obj()
            }
            "model/list" -> obj("data" to MODELS.map { obj("id" to it, "model" to it, "displayName" to it.uppercase()) }, "nextCursor" to null)
            "fs/createDirectory" -> { file(p.str("path")).mkdirs(); obj() }
            "fs/writeFile" -> { file(p.str("path")).writeBytes(Base64.getDecoder().decode(p.str("dataBase64"))); obj() }
            "fs/readDirectory" -> obj("entries" to (file(p.str("path")).listFiles() ?: throw CodexRpcError(-32600, "not a directory")).map {
                obj("fileName" to it.name, "isDirectory" to it.isDirectory, "isFile" to it.isFile)
            })
            "fs/readFile" -> obj("dataBase64" to Base64.getEncoder().encodeToString(file(p.str("path")).readBytes()))
            "process/spawn" -> spawn(p)
            "process/writeStdin" -> { process(p).outputStream.run { write(Base64.getDecoder().decode(p.str("deltaBase64"))); flush() }; obj() }
            "process/kill" -> { process(p).destroy(); obj() }
            else -> throw CodexRpcError(-32601, "method not found: $method")
        }
    }

    private fun spawn(p: JsonObject): JsonObject {
        val handle = p.str("processHandle")
        val process = ProcessBuilder(p["command"].a().map { it.s() }).directory(file(p.str("cwd"))).redirectErrorStream(true).start()
        processes[handle] = process
        pool.execute {
            val buffer = ByteArray(8192)
            process.inputStream.use { input ->
                while (true) {
                    val n = input.read(buffer).takeIf { it >= 0 } ?: break
                    notify("process/outputDelta", obj("processHandle" to handle, "deltaBase64" to Base64.getEncoder().encodeToString(buffer.copyOf(n))))
                }
            }
            notify("process/exited", obj("processHandle" to handle, "exitCode" to process.waitFor()))
            processes.remove(handle)
        }
        return obj("processHandle" to handle)
    }

    private fun runTurn(ws: WebSocket, thread: JsonObject, turn: Turn, p: JsonObject) {
        val tid = thread.str("id")
        val base = obj("threadId" to tid, "turnId" to turn.id)
        val input = p["input"].a().map { it.o() }
        val prompt = input.filter { it.str("type") == "text" }.joinToString("\n") { it.str("text") }
        val items = mutableListOf<JsonObject>()
        note(base, "thread/status/changed", "status" to obj("type" to "active"))
        note(base, "turn/started", "turn" to obj("id" to turn.id, "status" to "inProgress", "items" to emptyList<Any>()))
        val user = obj("id" to "${turn.id}-user", "type" to "userMessage", "content" to input.map { if (it.str("type") == "text") it else obj("type" to "image") })
        items += user
        note(base, "item/started", "item" to user)
        note(base, "item/completed", "item" to user)
        val text = if (prompt.startsWith("approve:")) approveAndRun(ws, base, turn, prompt.removePrefix("approve:").trim(), File(thread.str("cwd")), items)
        else codexReply(prompt, p.str("model").ifBlank { MODELS[0] })
        val messageId = "${turn.id}-reply"
        note(base, "item/started", "item" to obj("id" to messageId, "type" to "agentMessage", "text" to ""))
        var sent = ""
        for (word in text.split(" ")) {
            if (turn.interrupted) break
            val delta = if (sent.isEmpty()) word else " $word"
            sent += delta
            note(base, "item/agentMessage/delta", "itemId" to messageId, "delta" to delta)
            Thread.sleep(STEP_MILLIS)
        }
        val message = obj("id" to messageId, "type" to "agentMessage", "text" to sent)
        items += message
        note(base, "item/completed", "item" to message)
        val status = if (turn.interrupted) "interrupted" else "completed"
        threads.addTurn(tid, turn.id, status, items, prompt)
        active.remove(tid)
        note(base, "turn/completed", "turn" to obj("id" to turn.id, "status" to status, "items" to emptyList<Any>()))
        note(base, "thread/status/changed", "status" to obj("type" to "idle"))
    }

    /** Asks the client for approval to run [command] and, allowed, runs it; returns the reply. */
    private fun approveAndRun(ws: WebSocket, base: JsonObject, turn: Turn, command: String, cwd: File, items: MutableList<JsonObject>): String {
        val itemId = "${turn.id}-command"
        val started = obj("id" to itemId, "type" to "commandExecution", "command" to command, "status" to "inProgress", "aggregatedOutput" to "")
        note(base, "item/started", "item" to started)
        val requestId = "approval-${requestIds.incrementAndGet()}"
        val answer = CompletableFuture<JsonObject>()
        waiting[requestId] = answer
        turn.request = requestId
        if (!turn.interrupted) ws.send(obj("id" to requestId, "method" to "item/commandExecution/requestApproval",
            "params" to JsonObject(base + obj("itemId" to itemId, "command" to command, "cwd" to cwd.path, "reason" to "The agent wants to run a command"))).toString())
        val decision = runCatching { answer.get(10, TimeUnit.MINUTES).str("decision") }.getOrDefault("")
        waiting.remove(requestId)
        notify("serverRequest/resolved", obj("threadId" to base.str("threadId"), "requestId" to requestId))
        if (decision != "accept" && decision != "acceptForSession") {
            items += JsonObject(started + ("status" to JsonPrimitive("declined")))
            note(base, "item/completed", "item" to items.last())
            return "declined: $command"
        }
        val process = ProcessBuilder("/bin/sh", "-c", command).directory(cwd).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        val status = process.waitFor()
        items += obj("id" to itemId, "type" to "commandExecution", "command" to command, "status" to "completed", "aggregatedOutput" to output, "exitCode" to status)
        note(base, "item/completed", "item" to items.last())
        return "exit $status: ${output.trim()}"
    }

    override fun close() {
        processes.values.forEach { it.destroy() }
        waiting.values.forEach { it.complete(obj()) }
        runCatching { server.shutdown() }
        pool.shutdownNow()
    }

    companion object {
        /**
         * model/list in this stub always answers these two fixed names and a null nextCursor,
         * unlike the real app-server, whose list comes from the models that its configuration and
         * account offer.
         */
        val MODELS = listOf("echo-1", "echo-2")
        /**
         * Reply words go out one per fixed 20 ms step in this stub, while the real agent's deltas
         * arrive at the pace the model produces them.
         */
        private const val STEP_MILLIS = 20L

        /** The agent's rule (see the top of this file). */
        fun codexReply(prompt: String, model: String): String = "$model: " + prompt.trim().split(Regex("\\s+")).reversed().joinToString(" ")

        /** The CLI: one turn on a new thread, or on the thread after `resume`; returns the exit status. */
        fun cli(args: List<String>, threads: CodexThreads, cwd: File, input: InputStream, out: PrintStream): Int {
            fun event(vararg values: Pair<String, Any?>) { out.println(obj(*values)); out.flush() }
            fun after(flag: String) = args.indexOf(flag).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
            val prompt = input.readBytes().decodeToString()
            // Any --model value is accepted here and only shows up as the reply's prefix, while
            // the real CLI passes the name on to the model provider, which can refuse an unknown
            // model.
            val model = after("--model") ?: MODELS[0]
            val thread = try {
                after("resume")?.let { threads.get(it) } ?: threads.create(cwd.path)
            } catch (e: CodexRpcError) {
                event("type" to "turn.failed", "error" to obj("message" to e.message))
                return 1
            }
            val turnId = UUID.randomUUID().toString()
            event("type" to "thread.started", "thread_id" to thread.str("id"))
            event("type" to "turn.started")
            var text = ""
            for (word in codexReply(prompt, model).split(" ")) {
                text = if (text.isEmpty()) word else "$text $word"
                event("type" to if (text == word) "item.started" else "item.updated", "item" to obj("id" to "item_0", "type" to "agent_message", "text" to text))
            }
            event("type" to "item.completed", "item" to obj("id" to "item_0", "type" to "agent_message", "text" to text))
            val user = obj("id" to "$turnId-user", "type" to "userMessage", "content" to listOf(obj("type" to "text", "text" to prompt)) +
                args.filterIndexed { i, _ -> i > 0 && args[i - 1] == "--image" }.map { obj("type" to "localImage", "path" to it) })
            threads.addTurn(thread.str("id"), turnId, "completed", listOf(user, obj("id" to "$turnId-reply", "type" to "agentMessage", "text" to text)), prompt)
            // Usage in this stub counts the characters of prompt and reply, unlike the real CLI,
            // whose input_tokens and output_tokens are counts of model tokens.
            event("type" to "turn.completed", "usage" to obj("input_tokens" to prompt.length, "output_tokens" to text.length))
            return 0
        }

        /** `app-server --listen ws://127.0.0.1:PORT` serves the working folder; `exec …` is the CLI. State: $HOME/.codex-stand-in. */
        @JvmStatic fun main(args: Array<String>) {
            val state = File(System.getenv("HOME") ?: System.getProperty("user.home"), ".codex-stand-in")
            val here = File(".").canonicalFile
            when (args.firstOrNull()) {
                "app-server" -> {
                    val port = args.getOrNull(args.indexOf("--listen") + 1)?.let { URI(it).port } ?: 19452
                    CodexStandIn(here, state).start(port)
                    println("codex stand-in listening on ws://127.0.0.1:$port")
                    Thread.sleep(Long.MAX_VALUE)
                }
                "exec" -> exitProcess(cli(args.toList(), CodexThreads(state), here, System.`in`, System.out))
                else -> { System.err.println("usage: app-server --listen ws://127.0.0.1:PORT | exec --json [resume ID] [--model M] -"); exitProcess(2) }
            }
        }
    }
}
