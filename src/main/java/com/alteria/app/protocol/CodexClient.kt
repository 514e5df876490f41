package com.alteria.app.protocol

import com.alteria.app.data.AgentEvent
import com.alteria.app.data.AgentModel
import com.alteria.app.data.AgentWorkspace
import com.alteria.app.data.Approval
import com.alteria.app.data.ChatItem
import com.alteria.app.data.ClientCapabilities
import com.alteria.app.data.HostProfile
import com.alteria.app.data.TerminalState
import com.alteria.app.data.a
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.str
import com.alteria.app.remote.RemoteConnection
import com.alteria.app.remote.RoveConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

class CodexClient(
    private val host: HostProfile,
    private val remote: RemoteConnection? = null,
    private val rove: RoveConnection? = null,
    execution: CodexExecution? = null
) : AgentClient {
    private var executionJob: Job? = null
    @Volatile internal var executionStopping = false
    // Falls back to the official CLI of the Rove connection when no execution is given
    internal val execution: CodexExecution? = execution ?: rove?.officialCli()
    private val http = OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).pingInterval(20, TimeUnit.SECONDS).build()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others.
     */
    private val queue = Channel<AgentEvent>(Channel.UNLIMITED); private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    override val events: Flow<AgentEvent> = queue.receiveAsFlow()
    private val approvalParams = ConcurrentHashMap<String, JsonObject>()
    /**
     * Without a remote, every capability is reported as available; the first flag accepts either
     * remote protocol v1 or v3.
     */
    override val capabilities get() = ClientCapabilities(remote == null || remote.capabilities.contains("harness.remote.v1") || remote.capabilities.contains("harness.remote.v3"), remote == null || remote.capabilities.contains("harness.terminal.v1"), remote == null || remote.capabilities.contains("workspace.upload.v1"), true)
    private val socket = SocketChannel(http, { onMessage(it.value) }, { emit(AgentEvent.Disconnected(it)) }, rove)
    internal val items = ConcurrentHashMap<String, LinkedHashMap<String, ChatItem>>()
    internal val turns = ConcurrentHashMap<String, String>()
    private val approvals = ConcurrentHashMap<String, Pair<JsonElement, Approval>>()
    @Volatile internal var watching = ""
    private var remoteStream = ""
    private val pages = ConcurrentHashMap<String, String>()
    internal val freshThreads = ConcurrentHashMap<String, JsonObject>()
    private val archivedFresh = ConcurrentHashMap.newKeySet<String>()
    private val resumedThreads = ConcurrentHashMap.newKeySet<String>()
    private val terminalStates = ConcurrentHashMap<String, Pair<String, TerminalState?>>()
    private val terminalScreens = ConcurrentHashMap<String, TerminalBuffer>()
    internal val selected = ConcurrentHashMap<String, AgentModel>()
    private val terminalAttachments = ConcurrentHashMap<String, String>()
    /**
     * Older history exists only while a non-blank page cursor is stored for the session.
     */
    override fun hasOlder(sessionId: String) = !pages[sessionId].isNullOrBlank()

    /**
     * The channel is unbounded, so trySend never suspends the caller.
     */
    internal fun emit(e: AgentEvent) { queue.trySend(e) }

    override suspend fun connect() {
        remote?.let { connection ->
            connection.onLost = { emit(AgentEvent.Disconnected(it)) }
        }
        remote?.onEvent = { n, value ->
            when (n) {
                "harness.remote.frame" -> { val id = value.str("streamId"); if (id.startsWith("codex-terminal:")) remoteTerminalFrame(id.substringAfter(":"), value["value"].o()) }
                "codex.app.frame" -> {
                    // Frames from any stream other than the currently opened remoteStream are
                    // dropped.
                    if (value.str("streamId") == remoteStream) {
                        val frame = value["frame"].o()
                        val id = frame["params"].o().str("requestHandle")
                        // A non-blank requestHandle in params replaces any "id" on the frame, so
                        // onMessage sees the frame as carrying that handle as its id.
                        onMessage(if (id.isBlank()) frame else JsonObject(frame + ("id" to JsonPrimitive(id))))
                    }
                }
                "codex.app.stream.closed" -> emit(AgentEvent.Error("Codex 会话流已结束，请重新打开会话"))
            }
        }
        remote?.connect()
        // With a remote connection, the direct socket and the initialize handshake below are
        // skipped entirely.
        remote?.let { return }
        val request = Request.Builder().url(host.endpoint).apply { if (host.token.isNotBlank()) header("Authorization", "Bearer ${host.token}") }.build()
        awaitOpen(request)
        call("initialize", obj("clientInfo" to obj("name" to "agent_deck", "title" to "Rove", "version" to "0.2.0"), "capabilities" to obj("experimentalApi" to true)))
        // Sent only after the initialize call has returned, so the server sees initialized after
        // its initialize reply.
        socket.send(obj("method" to "initialized", "params" to obj()))
    }

    private suspend fun awaitOpen(request: Request) { socket.open(request) }

    override suspend fun sessions() = listSessions(false)
    override suspend fun archivedSessions() = listSessions(true)

    // Follows nextCursor until it is blank; a repeated cursor aborts the listing
    private suspend fun paged(method: String, params: JsonObject): List<JsonObject> {
        val result = mutableListOf<JsonObject>()
        val seen = linkedSetOf<String>()
        var cursor: String? = null
        do {
            // The first request carries no cursor; later requests add one only when it is
            // non-blank.
            val response = call(method, JsonObject(params + buildMap<String, JsonElement> { cursor?.takeIf { it.isNotBlank() }?.let { put("cursor", JsonPrimitive(it)) } })).o()
            result += response["data"].a().map { it.o() }
            cursor = response.str("nextCursor").takeIf { it.isNotBlank() }
            // Without the seen set, a server that cycles cursors would loop forever.
            if (cursor != null && !seen.add(cursor)) error("Codex 返回了重复分页游标，请刷新重试")
        } while (cursor != null)
        return result
    }

    override suspend fun workspaces(): List<AgentWorkspace> {
        // Error -32601 is JSON-RPC "method not found"; a server without project/list yields no
        // workspaces, while other RPC errors propagate.
        return try {
            // Blank ids are discarded and duplicate ids keep only their first occurrence.
            paged("project/list", obj("limit" to 100)).map { project ->
                AgentWorkspace(
                    project.str("id"),
                    project.str("name"),
                    project["roots"].a().map { it.o().str("path") }
                )
            }.filter { it.id.isNotBlank() }.distinctBy { it.id }
        } catch (error: RpcException) { if (error.code == -32601) emptyList() else throw error }
    }

}
