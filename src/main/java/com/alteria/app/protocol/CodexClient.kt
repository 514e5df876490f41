/*
 * Implements AgentClient on top of Codex app-server JSON-RPC. Requests go either over a direct
 * WebSocket (SocketChannel) or through a RemoteConnection as "codex.app.call" wrappers. Every
 * incoming notification and server request passes through onMessage, which updates shared
 * per-session state (chat items, in-progress turn ids, pending approvals and terminal buffers) and
 * pushes AgentEvents into one unbounded channel exposed as `events`. connect must finish before
 * any call(). watch (or watchRemote) picks the single session whose items are tracked, and older
 * prepends earlier history pages to it. When a CodexExecution is present, sends start a CLI run
 * through sendCli instead of turn/start.
 */
package com.alteria.app.protocol

import com.alteria.app.data.AgentEvent
import com.alteria.app.data.AgentModel
import com.alteria.app.data.AgentSession
import com.alteria.app.data.AgentWorkspace
import com.alteria.app.data.Approval
import com.alteria.app.data.ChatItem
import com.alteria.app.data.ClientCapabilities
import com.alteria.app.data.FileContents
import com.alteria.app.data.HostProfile
import com.alteria.app.data.Question
import com.alteria.app.data.QuestionAnswer
import com.alteria.app.data.TerminalState
import com.alteria.app.data.UploadAttachment
import com.alteria.app.data.WorkspaceFile
import com.alteria.app.data.a
import com.alteria.app.data.b
import com.alteria.app.data.contentText
import com.alteria.app.data.l
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.s
import com.alteria.app.data.str
import com.alteria.app.data.toJson
import com.alteria.app.remote.RemoteConnection
import com.alteria.app.remote.RoveConnection
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 基于 Codex app-server 的 AgentClient 实现。
 */
class CodexClient(
    private val profile: HostProfile,
    private val remote: RemoteConnection? = null,
    private val rove: RoveConnection? = null,
    execution: CodexExecution? = null
) : AgentClient {
    /**
     * The coroutine of the running CLI execution. It is set by sendCli and cleared in that job's
     * finally block, so stop and sendCli can tell whether a run is active.
     */
    private var executionJob: Job? = null
    /**
     * Set by stop just before interrupting the CLI and reset at the start and end of each run. It
     * is volatile because the caller's coroutine and the IO job both write it.
     */
    @Volatile internal var executionStopping = false
    // Falls back to the official CLI of the Rove connection when no execution is given
    internal val execution: CodexExecution? = execution ?: rove?.officialCli()
    /**
     * 12-second connect timeout. The 20-second ping interval makes OkHttp send WebSocket pings, so
     * an idle app-server link is kept alive and a dead one is detected.
     */
    private val http = OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).pingInterval(20, TimeUnit.SECONDS).build()
    /**
     * The channel is unbounded, so trySend in emit never fails for lack of capacity. SupervisorJob
     * keeps one failed launched job (for example a CLI run) from cancelling the others.
     */
    private val queue = Channel<AgentEvent>(Channel.UNLIMITED); private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * receiveAsFlow shares elements among collectors, so each event reaches only one collector.
     */
    override val events: Flow<AgentEvent> = queue.receiveAsFlow()
    /**
     * Raw request params of each pending approval, keyed by approval id, kept so a permissions
     * answer can echo back the permissions that were requested.
     */
    private val approvalParams = ConcurrentHashMap<String, JsonObject>()
    /**
     * Without a remote connection every capability is on. Over a remote, the first three flags
     * depend on the capability strings the remote advertises, and the last flag is always true.
     */
    override val capabilities get() = ClientCapabilities(remote == null || remote.capabilities.contains("harness.remote.v1") || remote.capabilities.contains("harness.remote.v3"), remote == null || remote.capabilities.contains("harness.terminal.v1"), remote == null || remote.capabilities.contains("workspace.upload.v1"), true)
    /**
     * Incoming socket messages go to onMessage, and a closed socket is reported as Disconnected.
     */
    private val socket = SocketChannel(http, { onMessage(it.value) }, { emit(AgentEvent.Disconnected(it)) }, rove)
    /**
     * Per session, an insertion-ordered map of item id to ChatItem. Only the watched session is
     * kept current. Compound reads and writes lock on this map, so replacing a session's items and
     * emitting them cannot interleave with live updates.
     */
    internal val items = ConcurrentHashMap<String, LinkedHashMap<String, ChatItem>>()
    /**
     * Session id mapped to the id of its in-progress turn, used by stop to interrupt it. It is
     * removed on turn/completed.
     */
    internal val turns = ConcurrentHashMap<String, String>()
    /**
     * Pending approvals keyed by approval id. The first element is the request's original id
     * element, so the reply carries the same JSON type (number or string) the server sent.
     */
    private val approvals = ConcurrentHashMap<String, Pair<JsonElement, Approval>>()
    /**
     * The session whose items are tracked. update and delta handling drop items for every other
     * session.
     */
    @Volatile internal var watching = ""
    /**
     * Stream id opened by watchRemote. Frames tagged with any other stream id are ignored in
     * connect's handler.
     */
    private var remoteStream = ""
    /**
     * Cursor for the next older history page of each session. A blank or missing value means there
     * is nothing older.
     */
    private val pages = ConcurrentHashMap<String, String>()
    /**
     * Threads started in direct mode and kept locally until their first turn. They stand in for
     * thread/read and carry a pending name set by rename.
     */
    internal val freshThreads = ConcurrentHashMap<String, JsonObject>()
    /**
     * Archive flag of fresh threads, tracked locally because rename and archive do not contact the
     * server for them.
     */
    private val archivedFresh = ConcurrentHashMap.newKeySet<String>()
    /**
     * Threads already resumed on this connection, so ensureResumed sends thread/resume at most
     * once per thread.
     */
    private val resumedThreads = ConcurrentHashMap.newKeySet<String>()
    /**
     * Terminal id mapped to the owning session id and the last emitted state.
     */
    private val terminalStates = ConcurrentHashMap<String, Pair<String, TerminalState>>()
    /**
     * One TerminalBuffer per terminal accumulates output and produces the text put into each
     * emitted state.
     */
    private val terminalScreens = ConcurrentHashMap<String, TerminalBuffer>()
    /**
     * Model chosen per session. It is added as "model" to every turn/start for that session.
     */
    internal val selected = ConcurrentHashMap<String, AgentModel>()
    /**
     * Remote terminal id mapped to the attachment id used when the follow stream was opened;
     * writeTerminal sends it back with each write.
     */
    private val terminalAttachments = ConcurrentHashMap<String, String>()
    /**
     * True only while a non-blank older-page cursor is stored for the session.
     */
    override fun hasOlder(sessionId: String) = !pages[sessionId].isNullOrBlank()

    /**
     * After close() has closed the channel, trySend fails without throwing, so later events are
     * silently dropped.
     */
    internal fun emit(e: AgentEvent) { queue.trySend(e) }

    /**
     * In remote mode, connect installs the event handlers, connects the remote and returns.
     * Otherwise it opens the WebSocket and performs the initialize handshake.
     */
    override suspend fun connect() {
        remote?.let { connection ->
            connection.onLost = { emit(AgentEvent.Disconnected(it)) }
        }
        // Routes remote pushes. Terminal frames are recognised by the "codex-terminal:" stream
        // prefix, app-server frames are passed to onMessage, and a closed app stream is reported
        // as an error.
        remote?.onEvent = { n, value ->
            when (n) {
                "harness.remote.frame" -> { val id = value.str("streamId"); if (id.startsWith("codex-terminal:")) remoteTerminalFrame(id.substringAfter(":"), value["value"].o()) }
                "codex.app.frame" -> {
                    // Frames from a stream opened for a previously watched session are dropped.
                    if (value.str("streamId") == remoteStream) {
                        val frame = value["frame"].o()
                        // A frame whose params carry a requestHandle gets that handle as its
                        // JSON-RPC "id", so onMessage treats it as a server request. For example,
                        // params {requestHandle: "h1"} yields id "h1", which answerSelections
                        // later sends back as requestHandle.
                        val id = frame["params"].o().str("requestHandle")
                        onMessage(if (id.isBlank()) frame else JsonObject(frame + ("id" to JsonPrimitive(id))))
                    }
                }
                "codex.app.stream.closed" -> emit(AgentEvent.Error("Codex 会话流已结束，请重新打开会话"))
            }
        }
        // Remote mode needs no WebSocket and no initialize handshake, so the method stops here
        // once the remote is connected.
        remote?.connect()
        remote?.let { return }
        // The Authorization header is added only when a token is configured.
        val request = Request.Builder().url(profile.endpoint).apply { if (profile.token.isNotBlank()) header("Authorization", "Bearer ${profile.token}") }.build()
        awaitOpen(request)
        // initialize must get its response before the "initialized" notification is sent.
        // experimentalApi opts in to methods such as project/list.
        call("initialize", obj("clientInfo" to obj("name" to "agent_deck", "title" to "Rove", "version" to "0.2.0"), "capabilities" to obj("experimentalApi" to true)))
        // A notification has no id, so it is sent directly rather than through call(), which waits
        // for a reply.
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
            // The cursor key is merged into the caller's params only from the second page on.
            // Example: page one returns nextCursor "c1", so the second request adds cursor "c1".
            val response = call(method, JsonObject(params + buildMap<String, JsonElement> { cursor?.takeIf { it.isNotBlank() }?.let { put("cursor", JsonPrimitive(it)) } })).o()
            result += response["data"].a().map { it.o() }
            cursor = response.str("nextCursor").takeIf { it.isNotBlank() }
            // Example: the cursors "a", "b", "a" make the third add fail, which ends the listing
            // with an error instead of looping forever.
            if (cursor != null && !seen.add(cursor)) error("Codex 返回了重复分页游标，请刷新重试")
        } while (cursor != null)
        return result
    }

    /**
     * Lists projects as workspaces. A -32601 (method not found) from an older server yields an
     * empty list. Entries with a blank id are dropped and duplicate ids keep their first
     * occurrence.
     */
    override suspend fun workspaces(): List<AgentWorkspace> {
        return try {
            paged("project/list", obj("limit" to 100)).map { project ->
                AgentWorkspace(
                    project.str("id"),
                    project.str("name"),
                    project["roots"].a().map { it.o().str("path") }
                )
            }.filter { it.id.isNotBlank() }.distinctBy { it.id }
        } catch (error: RpcException) { if (error.code == -32601) emptyList() else throw error }
    }

    // ===== 会话 =====

    private suspend fun listSessions(archived: Boolean): List<AgentSession> {
        // Requests 100 threads per page sorted by updated_at, limited to the listed source kinds.
        val params = obj(
            "limit" to 100,
            "archived" to archived,
            "sortKey" to "updated_at",
            "sourceKinds" to listOf("cli", "exec", "vscode", "appServer"),
            "modelProviders" to emptyList<String>(),
        )
        val imported = paged("thread/list", params).map { parseSession(it.o()) }
        // Fresh threads are shown only in the listing whose archived flag matches their local
        // archive state.
        val pending = freshThreads.values
            .filter { archivedFresh.contains(it.str("id")) == archived }
            .map { parseSession(it) }
        // 同一 thread 两边都有时，以 thread/list 的结果为准。
        return (imported + pending).distinctBy(AgentSession::id).sortedByDescending(AgentSession::updatedAt)
    }

    /**
     * Converts a thread object into an AgentSession. The title falls back to the first 70
     * characters of the preview. updatedAt is treated as seconds and scaled to milliseconds, e.g.
     * 12 becomes 12000.
     */
    internal fun parseSession(t: JsonObject): AgentSession {
        val id = t.str("id")
        // name 可选；未命名 thread 以 preview 做标题。
        val name = t.str("name").ifBlank { t.str("preview").take(70).ifBlank { "新对话" } }
        // A session counts as running only while its status type is "active".
        val status = t["status"].o().str("type")
        return AgentSession(
            id = id,
            title = name,
            cwd = t.str("cwd"),
            running = status == "active",
            updatedAt = t["updatedAt"].l() * 1000,
            workspaceId = t.str("projectId"),
        )
    }

    override suspend fun create(cwd: String): AgentSession = createThread(cwd, null)

    override suspend fun createInWorkspace(cwd: String, workspace: AgentWorkspace): AgentSession {
        val id = workspace.id
        // "directory:" 前缀和 "ungrouped" 不对应 projectId。
        return createThread(cwd, if (id.startsWith("directory:") || id == "ungrouped") null else id)
    }

    /**
     * Starts a thread with on-request approvals and a workspace-write sandbox. In remote mode
     * call() strips both settings before forwarding.
     */
    private suspend fun createThread(cwd: String, projectId: String?): AgentSession {
        val params = buildJsonObject {
            if (cwd.isNotBlank()) put("cwd", cwd)
            if (projectId != null) put("projectId", projectId)
            put("approvalPolicy", "on-request")
            put("sandbox", "workspace-write")
        }
        val thread = call("thread/start", params).o()["thread"].o()
        // In direct mode the new thread is kept as fresh and marked resumed, so the first send
        // skips thread/resume and watch skips thread/read.
        if (remote == null) {
            freshThreads[thread.str("id")] = thread
            resumedThreads.add(thread.str("id"))
        }
        return parseSession(thread)
    }

    // ===== watch / item 流 =====
    override suspend fun watch(sessionId: String) {
        // Remote sessions are watched through a dedicated app stream instead.
        if (remote != null) { watchRemote(sessionId); return }
        synchronized(items) { watching = sessionId; items.remove(sessionId) }  // 切换会话并丢弃之前积累的 item

        // 本 app 新建的 thread 直接用本地记录，否则用 thread/read 读取。
        val freshThread = freshThreads[sessionId]
        val thread = freshThread ?: call(
            "thread/read",
            obj("threadId" to sessionId, "includeTurns" to false),
        ).o()["thread"].o()
        // A fresh thread has no turns yet, so no history is fetched.
        val (history, hasMore) = if (freshThread != null) emptyList<JsonElement>() to false
        else try {
            // Fetches the newest 50 turns, newest first. They are reversed below so the items are
            // built oldest first.
            val page = call(
                "thread/turns/list",
                obj("threadId" to sessionId, "limit" to 50, "sortDirection" to "desc", "itemsView" to "full"),
            ).o()
            val more = page["nextCursor"].s().isNotBlank()
            // The cursor is kept for older(), which continues from this point.
            pages[sessionId] = page["nextCursor"].s()
            page["data"].a().reversed() to more
        } catch (e: RpcException) {
            // -32601：JSON-RPC 的 method not found
            if (e.code != -32601 && e.message?.contains("unsupported", ignoreCase = true) != true) throw e
            // Fallback for servers without turn paging: all turns are read at once and no older
            // page is offered.
            call(
                "thread/read",
                obj("threadId" to sessionId, "includeTurns" to true),
            ).o()["thread"].o()["turns"].a() to false
        }
        if (watching != sessionId) return  // 加载期间已切换到其他会话

        val fresh = LinkedHashMap<String, ChatItem>()
        // A notice item is put first when more history exists.
        if (hasMore) fresh["history-limit"] = ChatItem("history-limit", "notice", "显示最近 50 轮对话；完整历史保留在电脑上")
        for (te in history) {
            val turn = te.o()
            // A turn still in progress is recorded, so stop can interrupt it after a reload.
            if (turn.str("status") == "inProgress") turns[sessionId] = turn.str("id")
            for (ie in turn["items"].a()) parseItem(ie.o())?.let { fresh[it.id] = it }
        }
        synchronized(items) {
            items[sessionId]?.forEach { (id, item) -> fresh[id] = item }  // 读取期间收到的实时 item 优先
            items[sessionId] = fresh
            // Emitted inside the lock, so no live update can be emitted between the replacement
            // and this full refresh.
            emit(AgentEvent.Items(sessionId, fresh.values.toList(), replace = true))
        }
        emit(AgentEvent.Running(sessionId, thread["status"].o().str("type") == "active"))
        // Approvals still pending for this session are re-announced, so they show again after
        // switching back to it.
        approvals.values.filter { it.second.sessionId == sessionId }.forEach { emit(AgentEvent.ApprovalAsked(it.second)) }
    }

    /**
     * Resumes a non-fresh thread once per connection before a turn is started on it. Remote mode
     * skips this step.
     */
    private suspend fun ensureResumed(sessionId: String) {
        if (remote == null && sessionId !in resumedThreads) {
            call("thread/resume", obj("threadId" to sessionId, "excludeTurns" to true))
            resumedThreads.add(sessionId)
        }
    }

    /**
     * In CLI mode the text goes to sendCli. Otherwise a turn/start is sent with the text as its
     * only input item.
     */
    override suspend fun send(sessionId: String, text: String) {
        if (execution != null) {
            sendCli(sessionId, text)
            return
        }
        ensureResumed(sessionId)
        val params = buildJsonObject {
            put("threadId", sessionId)
            put("input", toJson(listOf(obj("type" to "text", "text" to text))))
            selected[sessionId]?.let { put("model", it.id) }
        }
        // The pending name is read before turn/start, because the fresh entry is removed once the
        // turn id is known.
        val pendingName = freshThreads[sessionId]?.str("name").orEmpty()
        val result = call("turn/start", params)
        val turn = result.o()["turn"].o()
        // The name is saved only after the turn started. A failure there is reported but does not
        // undo the send.
        if (pendingName.isNotBlank()) {
            runCatching { call("thread/name/set", obj("threadId" to sessionId, "name" to pendingName)) }
                .onFailure { emit(AgentEvent.Error("消息已发送，但会话名称保存失败")) }
        }
        // Once the server returns a turn id, the thread is dropped from freshThreads and is read
        // from the server from then on.
        if (turn.str("id").isNotBlank()) {
            turns[sessionId] = turn.str("id")
            freshThreads.remove(sessionId)
        }
        emit(AgentEvent.Running(sessionId, true))
    }

    override suspend fun stop(sessionId: String) {
        // In CLI mode, stopping requires an active job and a tracked turn for this session. The
        // flag is set before interrupt so the running job can tell a stop from a failure.
        execution?.let { current ->
            check(executionJob?.isActive == true && turns.containsKey(sessionId)) { "没有当前连接可中断的 CLI 任务" }
            executionStopping = true
            current.interrupt()
            return
        }
        // Otherwise the in-progress turn recorded by send, watch or a turn/started notification is
        // interrupted.
        val turn = turns[sessionId] ?: error("没有当前连接可中断的任务，请刷新会话")
        call("turn/interrupt", obj("threadId" to sessionId, "turnId" to turn))
    }

    override suspend fun models(): List<AgentModel> {
        val result = call("model/list", obj("limit" to 100))
        // The model id falls back to "id" when "model" is blank, and the display name falls back
        // to the model field.
        return result.o()["data"].a().map {
            val value = it.o()
            AgentModel(
                value.str("model").ifBlank { value.str("id") },
                value.str("displayName").ifBlank { value.str("model") }
            )
        }
    }

    /**
     * For a thread already known to the server, outside CLI mode, the model is applied by resuming
     * with it. Fresh threads and CLI mode only remember the choice for the next turn/start.
     */
    override suspend fun selectModel(sessionId: String, model: AgentModel) {
        if (execution == null && !freshThreads.containsKey(sessionId)) {
            call(
                "thread/resume",
                obj("threadId" to sessionId, "model" to model.id, "excludeTurns" to true)
            )
            resumedThreads.add(sessionId)
        }
        selected[sessionId] = model
    }

    override suspend fun answer(
        approval: Approval,
        allow: Boolean,
        answers: Map<String, String>
    ) {
        // Free-text answers are wrapped as custom answers with no selected options.
        answerSelections(approval, allow, answers.mapValues { QuestionAnswer(custom = it.value) })
    }

    override suspend fun answerSelections(approval: Approval, allow: Boolean, answers: Map<String, QuestionAnswer>) {
        // An approval already resolved by serverRequest/resolved, turn/completed or an earlier
        // answer is no longer in the map.
        val pend = approvals[approval.id] ?: throw IllegalStateException("这条请求已结束，请刷新会话")
        require(pend.second.sessionId == approval.sessionId)
        val result = when {
            // Each question's answers are its selected options followed by the custom text when
            // that is non-blank. Example: selected ["A"] with custom "x" gives ["A", "x"]; a blank
            // custom gives ["A"]. Declining sends empty lists.
            approval.kind == "question" -> obj("answers" to JsonObject(approval.questions.associate { question ->
                question.id to obj("answers" to if (allow) answers[question.id]?.let { it.selected + listOfNotNull(it.custom.ifBlank { null }) }.orEmpty() else emptyList<String>())
            }))
            // Allowing echoes back the permissions object from the original request params.
            // Denying sends an empty object. Either way the grant is limited to the current turn.
            approval.kind == "permissions" -> obj("permissions" to if (allow) approvalParams[approval.id]?.get("permissions").o() else obj(), "scope" to "turn")
            else -> obj("decision" to if (allow) "accept" else "decline")
        }
        // A remote reply carries only accept or decline and the request handle. A direct reply is
        // a JSON-RPC response that reuses the server's original id.
        if (remote != null) remote.call("codex.app.respond", obj("requestHandle" to pend.first, "decision" to if (allow) "accept" else "decline"))
        else socket.send(obj("id" to pend.first, "result" to result))
        // Local state is cleared and the UI told, whichever way the request was answered.
        approvals.remove(approval.id); approvalParams.remove(approval.id)
        emit(AgentEvent.ApprovalCleared(approval.id))
    }

    /**
     * Routes a JSON-RPC call to the socket or wraps it for the remote. Example: remote
     * thread/start params {cwd, approvalPolicy, sandbox} are forwarded as just {cwd}.
     */
    internal suspend fun call(method: String, params: JsonObject = obj()): JsonElement = if (remote == null) socket.call(method, params) else remote.call(
        "codex.app.call",
        // 这些执行参数不能从手机远程进入本机 Codex。
        obj("method" to method, "params" to if (method in setOf("thread/start", "thread/resume")) JsonObject(params.filterKeys { it !in setOf("approvalPolicy", "sandbox", "excludeTurns") }) else params)
    )

    /**
     * Watches a remote session. The previous stream is closed (errors ignored) and a new stream
     * with a fresh id is opened before history is read, so items streamed during loading land in
     * items[sid] and are merged below.
     */
    private suspend fun watchRemote(sid: String) {
        synchronized(items) { watching = sid; items.remove(sid) }
        if (remoteStream.isNotBlank()) runCatching { remote!!.call("codex.app.stream.close", obj("streamId" to remoteStream)) }
        remoteStream = UUID.randomUUID().toString()
        remote!!.call("codex.app.stream.open", obj("streamId" to remoteStream, "threadId" to sid))
        val thread = call("thread/read", obj("threadId" to sid, "includeTurns" to false)).o()["thread"].o()
        // Loads up to 100 recent messages, and DshHistory projects those records into chat items.
        val history = call("dsh/sessionHistory", obj("threadId" to sid, "maxMessages" to 100)).o()
        // A newer watch started while loading, so these results are discarded.
        if (watching != sid) return
        val streamed = DshHistory.project(history["records"].a()).associateBy { it.id }
        val merged = LinkedHashMap(streamed)
        // Items that streamed in during loading overwrite history items with the same id, and new
        // ones are appended.
        synchronized(items) { items[sid]?.let { merged.putAll(it) }; items[sid] = merged }
        if (history.str("activeTurnId").isNotBlank()) turns[sid] = history.str("activeTurnId")
        // With more history, the cursor is the seq of the first, oldest record's event. Otherwise
        // it is blank.
        pages[sid] = if (history["hasMore"].b()) history["records"].a().firstOrNull().o()["event"].o()["seq"].s() else ""
        emit(AgentEvent.Items(sid, merged.values.toList(), replace = true))
        emit(AgentEvent.Running(sid, thread["status"].o().str("type") == "active"))
    }

    override suspend fun rename(sessionId: String, title: String) {
        // A fresh thread only gets its local name updated, which send applies after the first
        // turn. Other threads are renamed on the server.
        freshThreads[sessionId]?.let { freshThreads[sessionId] = JsonObject(it + ("name" to JsonPrimitive(title))) }
            ?: call("thread/name/set", obj("threadId" to sessionId, "name" to title))
        emit(AgentEvent.SessionsChanged)
    }
    override suspend fun archive(sessionId: String, archived: Boolean) {
        // Fresh threads are archived or unarchived only locally, through archivedFresh, which
        // listSessions consults.
        if (freshThreads.containsKey(sessionId)) {
            if (archived) archivedFresh.add(sessionId) else archivedFresh.remove(sessionId)
        } else call(if (archived) "thread/archive" else "thread/unarchive", obj("threadId" to sessionId))
        emit(AgentEvent.SessionsChanged)
    }

    /**
     * Loads the page before the stored cursor and prepends it to the watched session. It returns
     * whether an even older page remains, and returns false at once when no cursor is stored.
     */
    override suspend fun older(sessionId: String): Boolean {
        val cursor = pages[sessionId] ?: ""
        if (cursor.isBlank()) return false
        val resp: JsonObject
        val page: List<ChatItem>
        val nextCursor: String
        if (remote == null) {
            resp = call("thread/turns/list", obj(
                "threadId" to sessionId, "limit" to 50, "sortDirection" to "desc",
                "itemsView" to "full", "cursor" to cursor,
            )).o()
            // turns arrive newest first; reverse the turns, keep each turn's item order
            page = resp["data"].a().reversed()
                .flatMap { turn -> turn.o()["items"].a().mapNotNull { parseItem(it.o()) } }
            // A blank nextCursor ends paging.
            nextCursor = resp["nextCursor"].s()
        } else {
            // dsh/sessionHistory pages records before seq `cursor`
            resp = call("dsh/sessionHistory", obj("threadId" to sessionId,
                "beforeSeq" to cursor.toLong(), "maxMessages" to 100)).o()
            page = DshHistory.project(resp["records"].a())
            // more older pages remain only if the server says so
            nextCursor = if (resp["hasMore"].b())
                // The seq of the oldest record on this page becomes the cursor for the next
                // request.
                resp["records"].a().firstOrNull().o()["event"].o()["seq"].s()
            else ""
        }
        // The cursor advances even if the session is no longer watched, so the items of that page
        // are not prepended.
        pages[sessionId] = nextCursor
        // page is oldest->newest
        // Prepend the older page to the watched session's items.
        synchronized(items) {
            if (watching == sessionId) {
                // The map is presized to at least 16 entries.
                val prepended = LinkedHashMap<String, ChatItem>(page.size.coerceAtLeast(16))
                // Page items go first. An id already present keeps its older position here but
                // takes the current value when the existing items are copied in.
                page.forEach { prepended[it.id] = it }
                // the history-limit entry is not carried over
                items[sessionId]?.forEach { (key, value) ->
                    if (key != "history-limit") prepended[key] = value
                }
                items[sessionId] = prepended
                emit(AgentEvent.Items(sessionId, prepended.values.toList(), replace = true))
            }
        }
        // True when another older page can be requested.
        return !(pages[sessionId] ?: "").isBlank()
    }

    // Sends the user's text together with file attachments: the files are written to the
    // workspace or uploaded to the remote side, then a turn is started (or the CLI is used).
    override suspend fun sendAttachments(
        sessionId: String,
        text: String,
        files: List<UploadAttachment>,
        onReady: () -> Unit,
    ) {
        // Without files this is a plain send. onReady still runs first.
        if (files.isEmpty()) {
            onReady()
            send(sessionId, text)
            return
        }
        if (execution != null) {
            // CLI path: each file is written into the session directory. Image paths are passed to
            // the CLI separately, and every other file is named in the prompt text.
            val cwd = root(sessionId)
            val sourceImages = ArrayList<String>()
            val remotePrompt = buildList {
                add(text)
                files.forEach { file ->
                    val bytes = withContext(Dispatchers.IO) { readAttachmentBytes(file) }
                    // The bytes read must match the declared size and stay within 20 MiB
                    // (20,971,520 bytes).
                    require(bytes.size.toLong() == file.bytes && bytes.size <= 20 * 1024 * 1024)
                    val dir = "$cwd/.agent-deck-attachments"
                    call("fs/createDirectory", obj("path" to dir, "recursive" to true))
                    // Only the last segment of the name is kept and prefixed with a UUID. Example:
                    // "a/b/c.png" becomes "<uuid>-c.png" inside the attachments directory.
                    val path = "$dir/${UUID.randomUUID()}-${file.name.substringAfterLast('/')}"
                    call("fs/writeFile", obj("path" to path, "dataBase64" to Base64.getEncoder().encodeToString(bytes)))
                    if (file.mime.startsWith("image/")) sourceImages.add(path) else add("附件：$path")
                }
            }.joinToString("\n")
            onReady()
            return sendCli(sessionId, remotePrompt, sourceImages)
        }
        ensureResumed(sessionId)
        val input = buildList {
            if (text.isNotBlank()) add(obj("type" to "text", "text" to text))
            // The thread is loaded once, because the local non-image branch needs its cwd.
            val thread = freshThreads[sessionId]
                ?: call("thread/read", obj("threadId" to sessionId, "includeTurns" to false)).o()["thread"].o()
            files.forEach { file ->
                val bytes = withContext(Dispatchers.IO) { readAttachmentBytes(file) }
                require(bytes.size.toLong() == file.bytes && bytes.size <= 20 * 1024 * 1024)
                // Direct images are inlined as a data URL. Over a remote, every file is uploaded
                // to the session's scope and referenced by path. Other local files are written
                // under the thread's cwd.
                if (file.mime.startsWith("image/") && remote == null) {
                    add(obj("type" to "image", "url" to "data:${file.mime};base64,${Base64.getEncoder().encodeToString(bytes)}"))
                } else if (remote != null) {
                    val path = uploadRemoteFile(remote, "codex:$sessionId", file.name, bytes)
                    add(obj("type" to "text", "text" to "附件：$path"))
                } else {
                    val threadCwd = thread.str("cwd")
                    require(threadCwd.startsWith('/'))
                    val dir = "$threadCwd/.agent-deck-attachments"
                    call("fs/createDirectory", obj("path" to dir, "recursive" to true))
                    val path = "$dir/" + UUID.randomUUID() + "-" + file.name.substringAfterLast('/')
                    call("fs/writeFile", obj("path" to path, "dataBase64" to Base64.getEncoder().encodeToString(bytes)))
                    add(obj("type" to "text", "text" to "附件：$path"))
                }
            }
        }
        // If the caller was cancelled while files were prepared, no turn is started and onReady is
        // not called.
        currentCoroutineContext().ensureActive()
        onReady()
        // Remote sessions are resumed before every attachment turn.
        if (remote != null) call("thread/resume", obj("threadId" to sessionId))
        val result = call("turn/start", buildJsonObject {
            put("threadId", sessionId)
            put("input", toJson(input))
            selected[sessionId]?.let { put("model", it.id) }
        })
        val turn = result.o()["turn"].o()
        turns[sessionId] = turn.str("id")
        emit(AgentEvent.Running(sessionId, true))
    }

    /**
     * Runs a prompt through the CLI execution in the background for an existing or fresh thread.
     * Only one run per client may be active at a time.
     */
    private suspend fun sendCli(originalId: String, prompt: String, images: List<String> = emptyList()) {
        check(executionJob?.isActive != true) { "当前连接已有 CLI 任务，请先停止或等待完成" }
        val fresh = freshThreads[originalId]
        val thread = fresh ?: call(
            "thread/read",
            obj("threadId" to originalId, "includeTurns" to false)
        ).o()["thread"].o()
        val cwd = thread.str("cwd")
        require(cwd.startsWith("/")) { "请为会话选择电脑工作目录" }
        // The app-server subscription to this thread is dropped (failures ignored). The thread is
        // no longer counted as resumed, so a later app-server send resumes it again.
        runCatching { call("thread/unsubscribe", obj("threadId" to originalId)) }
        resumedThreads.remove(originalId)
        // A random id stands in as the turn id. It keys the user item and lets stop find an active
        // run.
        val turn = UUID.randomUUID().toString()
        turns[originalId] = turn
        executionStopping = false
        // The user's prompt is shown right away as a local item.
        update(originalId, ChatItem("cli-user-$turn", "user", prompt))
        emit(AgentEvent.Running(originalId, true))
        executionJob = scope.launch {
            try {
                sendCliRun(fresh, originalId, cwd, prompt, images, Ref.ObjectRef<String>().apply { element = originalId }, thread, turn)
            } finally {
                // Cleanup runs whether the run succeeds, fails or is cancelled. The turn entry is
                // removed only if no other turn id replaced it meanwhile.
                executionJob = null
                executionStopping = false
                if (turns[originalId] == turn) {
                    turns.remove(originalId)
                }
            }
        }
    }

    // Working directory of a session, taken from a fresh thread or read from the server.
    private suspend fun root(sessionId: String): String {
        val thread = freshThreads[sessionId] ?: call(
            "thread/read",
            obj("threadId" to sessionId, "includeTurns" to false)
        ).o()["thread"].o()
        val cwd = thread.str("cwd")
        // A relative or empty cwd is rejected.
        require(cwd.startsWith('/')) { "会话缺少工作目录" }
        return cwd
    }

    override suspend fun listFiles(sessionId: String, path: String): List<WorkspaceFile> {
        // Over a remote, entries come from the harness workspaceFiles/list endpoint, with "."
        // standing for the root.
        val remote = remote
        if (remote != null) {
            // Remote sessions list their files through the harness.
            val value = remote.call(
                "harness.remote.call",
                obj(
                    "endpoint" to "workspaceFiles/list",
                    "payload" to obj(
                        "args" to obj(
                            "workspaceFileScopeId" to "codex:$sessionId",
                            "path" to path.ifBlank { "." }
                        )
                    )
                )
            ).o()
            require(value["ok"].b()) { value["error"].o().str("message") }
            return value["value"].o()["entries"].a().map { element ->
                val entry = element.o()
                val name = entry.str("name")
                // Each name must be a single non-blank path segment, so the relative paths built
                // below stay one level deeper than the requested path.
                require(name.isNotBlank() && '/' !in name && name !in listOf(".", ".."))
                WorkspaceFile(
                    name,
                    if (path.isBlank()) name else "$path/$name",
                    entry.str("type") == "directory",
                    entry["size"].l()
                )
            }.sortedWith(compareByDescending<WorkspaceFile> { it.directory }.thenBy { it.name })
        }
        // Locally, the path is resolved against the session cwd by safeWorkspacePath and read with
        // fs/readDirectory, which provides no sizes.
        val cwd = root(sessionId)
        val absolute = safeWorkspacePath(cwd, path)
        return call("fs/readDirectory", obj("path" to absolute)).o()["entries"].a().map { element ->
            val entry = element.o()
            val name = entry.str("fileName")
            require('/' !in name && name !in listOf(".", ".."))
            WorkspaceFile(name, if (path.isBlank()) name else "$path/$name", entry["isDirectory"].b())
        }.sortedWith(compareByDescending<WorkspaceFile> { it.directory }.thenBy { it.name })
    }

    override suspend fun readFile(sessionId: String, path: String): FileContents {
        val connection = remote
        if (connection == null) {
            val file = safeWorkspacePath(root(sessionId), path)
            val result = call("fs/readFile", obj("path" to file))
            val data = result.o().str("dataBase64")
            // The base64 text length is capped before decoding.
            require(data.length <= 24 * 1024 * 1024) { "文件超过 16 MiB" }
            return FileContents(path.substringAfterLast('/'), Base64.getDecoder().decode(data), mimeFor(path))
        }
        // The remote read is scoped to the session's workspace.
        val scope = "codex:$sessionId"
        val data = ByteArrayOutputStream()
        var version = ""
        var offset = 0L
        // Reads the file in 64 KiB chunks; every chunk must carry the same version and continue at the expected offset.
        while (true) {
            val result = connection.call(
                "harness.remote.call",
                obj(
                    "endpoint" to "workspaceFiles/readBytes",
                    "payload" to obj("args" to obj("workspaceFileScopeId" to scope, "path" to path, "options" to obj("range" to obj("offset" to offset, "length" to 64 * 1024)))),
                ),
            ).o()
            require(result["ok"].b()) { result["error"].o().str("message") }
            val value = result["value"].o()
            // The first chunk fixes the version, so a file that changes during the read fails the
            // read instead of mixing versions.
            if (version.isBlank()) version = value.str("version") else require(version == value.str("version"))
            require(value["offset"].l() == offset)
            val bytes = Base64.getDecoder().decode(value.str("data"))
            // The total is capped at 100 MiB across all chunks.
            require(data.size().toLong() + bytes.size <= 100L * 1024 * 1024)
            data.write(bytes)
            // Example: a first chunk of 65,536 bytes makes the next request start at offset 65536.
            offset += bytes.size
            if (value["eof"].b()) return FileContents(path.substringAfterLast('/'), data.toByteArray(), mimeFor(path))
            // A non-final empty chunk would otherwise repeat the same request forever.
            require(bytes.isNotEmpty())
        }
    }

    /**
     * State and buffer are registered before the terminal starts, so the earliest output already
     * finds them.
     */
    override suspend fun createTerminal(sessionId: String): TerminalState {
        val connection = remote
        val id = UUID.randomUUID().toString()
        val state = TerminalState(id, "终端")
        terminalStates[id] = sessionId to state
        terminalScreens[id] = TerminalBuffer()
        if (connection == null) {
            val root = root(sessionId)
            // Locally, an interactive /bin/sh with a tty is spawned in the session root, with
            // stdout and stderr streamed under the terminal id.
            call("process/spawn", obj("processHandle" to id, "command" to listOf("/bin/sh", "-i"), "cwd" to root, "tty" to true, "streamStdout" to true, "streamStderr" to true)); return state
        }
        require(connection.capabilities.contains("harness.terminal.v1")) { "请在主机开启远程终端" }
        // Remotely, an 80x24 terminal is created under the session's agent id.
        val args = obj("agentId" to "codex:$sessionId", "request" to obj("id" to id, "cols" to 80, "rows" to 24))
        val created = connection.call("harness.remote.call", obj("endpoint" to "terminal/create", "payload" to obj("args" to args))).o()
        require(created["ok"].b()) { created["error"].o().str("message") }
        val attachmentId = UUID.randomUUID().toString()
        terminalAttachments[id] = attachmentId
        // The follow stream id carries the "codex-terminal:" prefix, and connect's handler strips
        // it to route frames to remoteTerminalFrame.
        connection.call("harness.remote.stream.open", obj("streamId" to "codex-terminal:$id", "endpoint" to "terminal/follow", "payload" to obj("args" to obj("agentId" to "codex:$sessionId", "id" to id, "attachmentId" to attachmentId))))
        return state
    }

    override suspend fun writeTerminal(sessionId: String, terminalId: String, text: String) {
        val connection = remote
        // The terminal must belong to the given session.
        require(terminalStates[terminalId]?.first == sessionId)
        if (connection == null) {
            // Local input is sent as base64 of the text's UTF-8 bytes.
            call("process/writeStdin", obj("processHandle" to terminalId, "deltaBase64" to Base64.getEncoder().encodeToString(text.toByteArray()))); return
        }
        // Remote writes include the attachment id recorded when the terminal was created.
        val result = connection.call("harness.remote.call", obj("endpoint" to "terminal/write", "payload" to obj("args" to obj("agentId" to "codex:$sessionId", "id" to terminalId, "attachmentId" to terminalAttachments[terminalId], "data" to text)))).o()
        require(result["ok"].b()) { result["error"].o().str("message") }
    }

  override suspend fun closeTerminal(sessionId: String, terminalId: String) {
    // Kills or remotely closes the terminal. Its state is dropped and a final inactive state is
    // emitted only after that succeeds.
    require(terminalStates[terminalId]?.first == sessionId)
    val r = remote
    if (r == null) call("process/kill", obj("processHandle" to terminalId))
    else require(
          r.call(
            "harness.remote.call",
            obj(
              "endpoint" to "terminal/close",
              "payload" to obj("args" to obj("agentId" to "codex:$sessionId", "id" to terminalId)),
            ),
          ).o()["ok"].b(),
    )
    terminalStates.remove(terminalId)?.second?.let {
      emit(AgentEvent.Terminal(sessionId, it.copy(active = false)))
      terminalScreens.remove(terminalId)
    }
  }

  /**
   * A remote output frame is appended to the buffer and a snapshot replaces it. A state frame sets
   * active from whether info.state is "running"; any other frame keeps the previous flag. Unknown
   * terminal ids are ignored.
   */
  private fun remoteTerminalFrame(id: String, v: JsonObject) {
    val (sid, old) = terminalStates[id] ?: return
    val screen = terminalScreens[id] ?: return
    when (v.str("type")) {
      "output" -> screen.feed(v.str("data"))
      "snapshot" -> screen.reset(v.str("screen"))
    }
    val state = old.copy(text = screen.text(), active = if (v.str("type") == "state") v["info"].o().str("state") == "running" else old.active)
    terminalStates[id] = sid to state
    emit(AgentEvent.Terminal(sid, state))
  }

  /**
   * Adds or replaces one item of the watched session and emits it as an incremental update. Items
   * for any other session are discarded.
   */
  internal fun update(sid: String, item: ChatItem) {
    synchronized(items) {
      if (sid != watching) return
      items.getOrPut(sid) { LinkedHashMap() }[item.id] = item
      emit(AgentEvent.Items(sid, listOf(item)))
    }
  }

  /**
   * Handles one JSON-RPC message. Messages with an id are server requests needing an answer; the
   * rest are notifications. The remote and direct branches differ only in which requests they
   * accept and how they refuse the others.
   */
  private fun onMessage(j: JsonObject) {
    remote?.let { r ->
      val method = j.str("method")
      val p = j["params"].o()
      val sid = p.str("threadId")
      // Over a remote, only command and file-change approvals are accepted. Anything else is
      // cancelled in the background (errors ignored) and reported.
      if (j["id"] != null) {
        // Over a remote connection only command and file-change approvals are answered here.
        val supported = method == "item/commandExecution/requestApproval" ||
          method == "item/fileChange/requestApproval"
        if (!supported) {
          scope.launch { runCatching { r.call("codex.app.respond", obj("requestHandle" to j["id"], "decision" to "cancel")) } }
          emit(AgentEvent.Error("此确认类型暂不支持（$method），已拒绝；请在电脑端处理"))
          return
        }
        val qs = p["questions"].a().map {
          val q = it.o()
          Question(q.str("id"), q.str("question"), q["options"].a().map { option -> option.o().str("label") }, secret = q["isSecret"].b())
        }
        // Example: item/fileChange/requestApproval without questions gets kind "approval" and the
        // file-change title. Any request carrying questions becomes kind "question" unless its
        // method mentions permissions.
        val approval = Approval(
          id = j["id"].s(),
          sessionId = sid,
          title = if (qs.isNotEmpty()) "Agent 想问你" else if (method.contains("fileChange")) "确认文件修改" else if (method.contains("permissions")) "确认本轮权限" else "确认执行命令",
          detail = p.str("command").ifBlank { p.str("reason").ifBlank { p.toString() } },
          kind = if (method.contains("permissions")) "permissions" else if (qs.isEmpty()) "approval" else "question",
          questions = qs,
        )
        // The id element is stored as received, because it is sent back unchanged as requestHandle
        // or JSON-RPC id.
        approvals[approval.id] = j.getValue("id") to approval
        approvalParams[approval.id] = p
        emit(AgentEvent.ApprovalAsked(approval))
        return
      }
      when (method) {
        "thread/started" -> { emit(AgentEvent.SessionsChanged) }
        "thread/status/changed" -> emit(AgentEvent.Running(sid, p["status"].o().str("type") == "active"))
        "turn/started" -> { turns[sid] = p["turn"].o().str("id"); emit(AgentEvent.Running(sid, true)) }
        "item/started", "item/completed" -> parseItem(p["item"].o())?.let { update(sid, it) }
        "item/agentMessage/delta", "item/commandExecution/outputDelta", "item/reasoning/textDelta", "item/reasoning/summaryTextDelta" -> synchronized(items) {
          if (sid != watching) return@synchronized
          val id = p.str("itemId"); val existing = items[sid]?.get(id)
          val type = if (method.contains("agentMessage")) "assistant" else "tool"
          val item = existing ?: ChatItem(id, type, "", if (type == "tool") "执行过程" else "")
          // Streamed text is capped to its most recent part.
          update(sid, item.copy(text = (item.text + p.str("delta")).takeLast(250_000), streaming = true))
        }
        "serverRequest/resolved" -> { val id = p["requestId"].s(); approvals.remove(id); approvalParams.remove(id); emit(AgentEvent.ApprovalCleared(id)) }
        "thread/name/updated" -> emit(AgentEvent.SessionsChanged)
        "turn/completed" -> {
          // Ending a turn clears its id and withdraws every approval still pending for the
          // session, then reports the turn's error, if any, through executionError.
          turns.remove(sid)
          approvals.entries.filter { it.value.second.sessionId == sid }.forEach { approvals.remove(it.key); emit(AgentEvent.ApprovalCleared(it.key)) }
          emit(AgentEvent.Running(sid, false)); emit(AgentEvent.SessionsChanged)
          val error = p["turn"].o()["error"].o().str("message")
          if (error.isNotBlank()) emit(AgentEvent.Error(executionError(error)))
        }
        "process/outputDelta" -> {
          // Process output is base64 and decoded as text before it is fed to the terminal buffer.
          // Unknown handles are ignored.
          val id = p.str("processHandle"); val (session, old) = terminalStates[id] ?: return; val screen = terminalScreens[id] ?: return
          screen.feed(Base64.getDecoder().decode(p.str("deltaBase64")).decodeToString())
          val state = old.copy(text = screen.text()); terminalStates[id] = session to state; emit(AgentEvent.Terminal(session, state))
        }
        "process/exited" -> {
          val id = p.str("processHandle"); val (session, old) = terminalStates[id] ?: return; val state = old.copy(active = false)
          terminalStates[id] = session to state; emit(AgentEvent.Terminal(session, state))
        }
        "error" -> if (p["willRetry"].b()) emit(AgentEvent.Running(sid, true)) else emit(AgentEvent.Error(executionError(p["error"].o().str("message").ifBlank { "Agent 执行失败" })))
      }
      return
    }
    // Direct branch: the same notification handling on the local WebSocket.
    val method = j.str("method"); val p = j["params"].o(); val sid = p.str("threadId")
    if (j["id"] != null) {
      when (method) {
        "item/commandExecution/requestApproval", "item/fileChange/requestApproval", "item/tool/requestUserInput", "item/permissions/requestApproval" -> {}
        else -> {
          // Any other request gets a JSON-RPC -32601 error reply, so the server is not left
          // waiting for an answer.
          socket.send(obj("id" to j["id"], "error" to obj("code" to -32601, "message" to "This request requires a supported desktop client")))
          emit(AgentEvent.Error("此确认类型暂不支持（$method），已拒绝；请在电脑端处理"))
          return
        }
      }
      val qs = p["questions"].a().map { val q = it.o(); Question(q.str("id"), q.str("question"), q["options"].a().map { option -> option.o().str("label") }, secret = q["isSecret"].b()) }
      val approval = Approval(
        id = j["id"].s(), sessionId = sid,
        title = if (qs.isNotEmpty()) "Agent 想问你" else if (method.contains("fileChange")) "确认文件修改" else if (method.contains("permissions")) "确认本轮权限" else "确认执行命令",
        detail = p.str("command").ifBlank { p.str("reason").ifBlank { p.toString() } },
        kind = if (method.contains("permissions")) "permissions" else if (qs.isEmpty()) "approval" else "question",
        questions = qs,
      )
      approvals[approval.id] = j.getValue("id") to approval
      approvalParams[approval.id] = p
      emit(AgentEvent.ApprovalAsked(approval))
      return
    }
    when (method) {
      "item/agentMessage/delta", "item/commandExecution/outputDelta", "item/reasoning/textDelta", "item/reasoning/summaryTextDelta" -> synchronized(items) {
        // Same delta handling as the remote branch: it is skipped unless the session is watched
        // and capped to the last 250,000 characters.
        if (sid != watching) return@synchronized; val id = p.str("itemId"); val existing = items[sid]?.get(id)
        val type = if (method.contains("agentMessage")) "assistant" else "tool"
        val item = existing ?: ChatItem(id, type, "", if (type == "tool") "执行过程" else "")
        update(sid, item.copy(text = (item.text + p.str("delta")).takeLast(250_000), streaming = true))
      }
      "item/started", "item/completed" -> parseItem(p["item"].o())?.let { update(sid, it) }
      "serverRequest/resolved" -> { val id = p["requestId"].s(); approvals.remove(id); approvalParams.remove(id); emit(AgentEvent.ApprovalCleared(id)) }
      "turn/started" -> { turns[sid] = p["turn"].o().str("id"); emit(AgentEvent.Running(sid, true)) }
      "thread/status/changed" -> emit(AgentEvent.Running(sid, p["status"].o().str("type") == "active"))
      "thread/started", "thread/name/updated" -> emit(AgentEvent.SessionsChanged)
      "turn/completed" -> {
        turns.remove(sid)
        // Pending approvals of the finished turn are cleared before the session is marked as not
        // running.
        approvals.entries.filter { it.value.second.sessionId == sid }.forEach { approvals.remove(it.key); emit(AgentEvent.ApprovalCleared(it.key)) }; emit(AgentEvent.Running(sid, false))
        emit(AgentEvent.SessionsChanged)
        val error = p["turn"].o()["error"].o().str("message")
        if (error.isNotBlank()) emit(AgentEvent.Error(executionError(error)))
      }
      "process/outputDelta" -> {
        val id = p.str("processHandle"); val (session, old) = terminalStates[id] ?: return; val screen = terminalScreens[id] ?: return
        screen.feed(Base64.getDecoder().decode(p.str("deltaBase64")).decodeToString())
        val state = old.copy(text = screen.text()); terminalStates[id] = session to state; emit(AgentEvent.Terminal(session, state))
      }
      "process/exited" -> {
        val id = p.str("processHandle"); val (session, old) = terminalStates[id] ?: return; val state = old.copy(active = false)
        terminalStates[id] = session to state; emit(AgentEvent.Terminal(session, state))
      }
      "error" -> if (p["willRetry"].b()) emit(AgentEvent.Running(sid, true)) else emit(AgentEvent.Error(executionError(p["error"].o().str("message").ifBlank { "Agent 执行失败" })))
    }
  }

  // Replaces the "official clients only" refusal with a readable explanation.
  internal fun executionError(message: String): String =
    if (message.contains("This account only allows Codex official clients", ignoreCase = true))
      "电脑 Codex 的模型服务拒绝请求（403）：该账户仅允许官方 Codex 客户端，请检查电脑端服务配置"
    else message

  /**
   * Closes the execution and the remote, cancels background jobs, then closes the socket and the
   * event channel (later emits are dropped) and releases OkHttp's threads and pooled connections.
   */
  override fun close() {
    execution?.close()
    remote?.close()
    scope.cancel()
    socket.close()
    queue.close()
    http.dispatcher.executorService.shutdown()
    http.connectionPool.evictAll()
  }

  companion object {
    /**
     * Maps an app-server item to a ChatItem, keeping its id. Unknown item types give null, which
     * callers skip. A command item stays in progress while its status is "inProgress", and file
     * changes show each path followed by its diff, separated by blank lines.
     */
    fun parseItem(j: JsonObject): ChatItem? {
      val id = j.str("id"); val st = j.str("status")
      return when (j.str("type")) {
        "userMessage" -> ChatItem(id, "user", contentText(j["content"]))
        "agentMessage" -> ChatItem(id, "assistant", j.str("text"))
        "commandExecution" -> ChatItem(id, "tool", j.str("command") + "\n" + j.str("aggregatedOutput"), "执行命令", st, st == "inProgress")
        "fileChange" -> ChatItem(id, "tool", j["changes"].a().joinToString("\n\n") { it.o().str("path") + "\n" + it.o().str("diff") }, "文件改动", st)
        "mcpToolCall", "dynamicToolCall" -> ChatItem(id, "tool", (j["arguments"]?.toString() ?: "") + "\n" + (j["result"]?.toString() ?: ""), j.str("tool").ifBlank { "工具调用" }, st)
        "plan" -> ChatItem(id, "tool", j.str("text"), "执行计划", st)
        "reasoning" -> ChatItem(id, "tool", (j["summary"].a() + j["content"].a()).joinToString("\n") { contentText(it) }, "思考过程", st)
        else -> null
      }
    }

    /**
     * Maps a CLI event item, whose types are snake_case, to a ChatItem. The id is prefixed with
     * the run's turn id so items of different runs never collide, e.g. turn "t1" with id "item_0"
     * gives "cli-t1-item_0".
     */
    internal fun cliItem(j: JsonObject, turn: String, streaming: Boolean): ChatItem? {
      val id = "cli-$turn-${j.str("id")}"; val s = j.str("status")
      return when (j.str("type")) {
        "agent_message" -> ChatItem(id, "assistant", j.str("text"), streaming = streaming)
        "command_execution" -> ChatItem(id, "tool", j.str("command") + "\n" + j.str("aggregated_output"), "执行命令", s, streaming)
        "reasoning" -> ChatItem(id, "tool", j.str("text"), "思考过程", s, streaming)
        "todo_list" -> ChatItem(id, "tool", j["items"].a().joinToString("\n") { it.o().str("text") }, "执行计划", s, streaming)
        "mcp_tool_call" -> ChatItem(id, "tool", j["result"].toString(), j.str("tool").ifBlank { "工具调用" }, s, streaming)
        "file_change" -> ChatItem(id, "tool", j["changes"].a().joinToString("\n") { it.o().str("path") }, "文件改动", s, streaming)
        else -> null
      }
    }
  }
}
