/*
 * Connects to a DSH host in one of two ways: directly, over HTTP plus a multiplexed WebSocket, or
 * through a RemoteConnection that relays both calls and stream frames. One-shot operations go
 * through rpc. Long-lived subscriptions are opened as named streams with sendMux: host events, the
 * workspace registry, one followed session and each terminal. All incoming stream frames pass
 * through frame, which routes them by streamId. connect must complete first: it authenticates,
 * opens host-events, waits for its ready item, then subscribes to workspaces. Frames are folded
 * into shared state (chat log, streaming drafts, pending approvals, terminal buffers), and each
 * change is published as an AgentEvent on one unbounded queue.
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
import com.alteria.app.data.l
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.s
import com.alteria.app.data.str
import com.alteria.app.data.WireJson
import com.alteria.app.remote.RemoteConnection
import com.alteria.app.remote.RoveConnection
import com.alteria.app.remote.StrictWire
import com.alteria.app.protocol.sendMux as remoteMux
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Base64
import java.util.TimeZone
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Only one transport is used per instance. With remote, RPCs and frames travel over it and the
 * socket is never opened. Otherwise HTTP and the WebSocket talk to host.endpoint, and rove, when
 * given, adds its interceptor to every call.
 */
class DshClient(
    private val host: HostProfile,
    internal val remote: RemoteConnection? = null,
    private val rove: RoveConnection? = null
) : AgentClient {
    /**
     * Redirects are not followed so that the token login can see the 302/303 answer itself and
     * read its Set-Cookie header. The ping interval keeps the WebSocket from going idle.
     */
    private val http = OkHttpClient.Builder()
        .apply {
            rove?.let { addInterceptor(it.interceptor) }
        }
        .followRedirects(false)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    // 全局事件队列，容量不限
    private val queue = Channel<AgentEvent>(Channel.UNLIMITED)
    /**
     * Because the channel is unlimited, emit never suspends while the queue is open. receiveAsFlow
     * hands each event to a single collector only.
     */
    override val events: Flow<AgentEvent> = queue.receiveAsFlow()
    /**
     * Without remote, every flag is true. Over remote, each flag depends on an advertised
     * capability string, and harness support is accepted under either the v1 or the v3 name. The
     * fourth flag is always true.
     */
    override val capabilities: ClientCapabilities
        get() = ClientCapabilities(
            remote == null || remote.capabilities.contains("harness.remote.v1") || remote.capabilities.contains("harness.remote.v3"),
            remote == null || remote.capabilities.contains("harness.terminal.v1"),
            remote == null || remote.capabilities.contains("workspace.upload.v1"),
            true
        )
    internal val titleReads = Semaphore(4)
    internal val readTitles = ConcurrentHashMap<String, Pair<Long, String>>()
    private val base = host.endpoint.toHttpUrl().newBuilder().query(null).fragment(null).build().toString().trimEnd('/')
    /**
     * Starts as the stored host cookie. After a token login it is replaced by the dsh-auth-
     * cookie; it can only be set inside this class.
     */
    var cookie = host.cookie
        private set
    /**
     * Each WebSocket frame is handed to frame, and losing the socket becomes a Disconnected event.
     */
    private val socket = SocketChannel(http, { frame(it.value) }, { emit(AgentEvent.Disconnected(it)) }, rove)
    /**
     * SupervisorJob keeps one failed remote send from cancelling the other launched sends. The
     * scope is cancelled in close.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set from the host-events ready item and sent back with every approval answer, so answers
     * must come after connect.
     */
    private var clientId = ""
    /**
     * Completed by the ready item on host-events, or failed by an error frame on that stream.
     */
    private var hostReady = CompletableDeferred<Unit>()
    /**
     * Replaced on every watch, so each follow waits for its own snapshot.
     */
    private var followReady = CompletableDeferred<Unit>()
    /**
     * Stream id of the current session follow. Frames from an earlier follow carry a different id
     * and are dropped by frame.
     */
    private var followId = ""
    private var sessionId = ""
    /**
     * Chat items of the followed session in insertion order, keyed by item id. Changes to it, to
     * drafts, draftIndexes and records, and to the history fields happen while holding this
     * object's lock (watch, older, and follow via frame).
     */
    private val log = linkedMapOf<String, ChatItem>()
    /**
     * Maps a streaming attempt id to the log id of the assistant item its text deltas go into.
     */
    private val drafts = mutableMapOf<String, String>()
    /**
     * Next chunk index expected per attempt; a chunk with a lower index is treated as a repeat and
     * ignored.
     */
    private val draftIndexes = mutableMapOf<String, Long>()
    /**
     * Unanswered approvals and questions keyed by event id. They survive watch, so switching
     * sessions can show them again.
     */
    private val pending = ConcurrentHashMap<String, Approval>()
    // 当前会话的事件记录（按序号），供分页向前扩展
    private val records = TreeMap<Long, JsonObject>()
    /**
     * Highest seq seen on the follow stream; older sends it as throughSeq.
     */
    private var historyCursor = 0L
    private var hasOlder = false
    /**
     * Terminal id mapped to its owning session and last published state; writes and closes check
     * the session against it.
     */
    private val terminalStates = ConcurrentHashMap<String, Pair<String, TerminalState>>()
    /**
     * Screen buffer per terminal, fed by output frames and reset by snapshots.
     */
    private val terminalScreens = ConcurrentHashMap<String, TerminalBuffer>()
    /**
     * Attachment id per terminal, sent on follow and write over remote.
     */
    private val terminalAttachments = ConcurrentHashMap<String, String>()
    /**
     * Pending write acknowledgements keyed "terminalId:sequence".
     */
    private val terminalAcks = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
    /**
     * Last write sequence sent per terminal.
     */
    private val terminalSequences = ConcurrentHashMap<String, Long>()
    /**
     * Last output sequence received per terminal; output frames must continue it by exactly one.
     */
    private val terminalOutputs = ConcurrentHashMap<String, Long>()

    /**
     * trySend on an unlimited channel fails only once the queue is closed. The result is ignored,
     * so events after close are silently dropped.
     */
    private fun emit(e: AgentEvent) { queue.trySend(e) }

    /**
     * Answers true only for the session currently followed; any other session id gives false.
     */
    override fun hasOlder(sessionId: String) = this.sessionId == sessionId && hasOlder

    /**
     * Returns the latest registry built from the workspaces stream, without a request; empty until
     * the baseline arrives.
     */
    override suspend fun workspaces(): List<AgentWorkspace> = workspaceRegistry

    /**
     * Adds the Host override and the cookie only when they are non-blank. Login, RPC, upload and
     * socket requests all start here.
     */
    private fun request(url: String) = Request.Builder().url(url)
        .apply {
            if (host.hostHeader.isNotBlank()) header("Host", host.hostHeader)
            if (cookie.isNotBlank()) header("Cookie", cookie)
        }

    /**
     * Order matters: the transport must be up before host-events is opened, and workspaces are
     * followed only once the host is ready.
     */
    override suspend fun connect() {
        if (remote != null) {
            // Relayed events are rewritten into the same item and error frame shapes the WebSocket
            // delivers, so frame handles both transports alike. A closed remote stream turns into
            // an error frame carrying the close reason as its message.
            remote.onEvent = { name, value ->
                when (name) {
                    "harness.remote.frame" -> frame(obj(
                        "type" to "item",
                        "streamId" to value["streamId"],
                        "value" to value["value"]
                    ))
                    "harness.remote.stream.closed" -> frame(obj(
                        "type" to "error",
                        "streamId" to value["streamId"],
                        "error" to obj("message" to value["reason"])
                    ))
                }
            }
            remote.onLost = { emit(AgentEvent.Disconnected(it)) }
            remote.connect()
        } else {
            // An explicit token wins. Otherwise the token query parameter from the endpoint is
            // used. Over Rove the Mac host signs in to its own agent: no token, no login here.
            val secret = host.token.ifBlank { host.endpoint.toHttpUrl().queryParameter("token").orEmpty() }
            // Login runs only when no cookie is held yet and rove is absent; an existing cookie is
            // reused without checking it.
            if (cookie.isBlank() && rove == null) {
                require(secret.isNotBlank()) { "请粘贴 DSH 启动地址（含 token）或填写启动令牌" }
                withContext(Dispatchers.IO) {
                    // Requests base/?token=..., where anything but 302 or 303 is a failure. From
                    // the Set-Cookie values, each cut at its first ';', the first one starting
                    // with dsh-auth- is kept. For example, "dsh-auth-x=v; Path=/" yields
                    // "dsh-auth-x=v".
                    val login = "$base/".toHttpUrl().newBuilder().addQueryParameter("token", secret).build()
                    http.newCall(request(login.toString()).get().build()).execute().use { response ->
                        if (response.code !in setOf(302, 303)) throw IOException("DSH 登录失败（HTTP ${response.code}），请更新启动令牌")
                        cookie = response.headers.values("Set-Cookie").map { it.substringBefore(';') }
                            .firstOrNull { it.startsWith("dsh-auth-") } ?: throw IOException("DSH 未返回认证 Cookie")
                    }
                }
            }
            val ws = base.replaceFirst("http", "ws") + "/api/remote.mux"
            socket.open(request(ws).build())
        }
        // Opened on both transports; the host answers with a ready item that completes hostReady.
        sendMux(obj(
            "type" to "open",
            "streamId" to "host-events",
            "endpoint" to "\$events",
            "payload" to obj("args" to obj())
        ))
        // Fails with a timeout after 15 seconds, or with the error from an error frame on
        // host-events.
        withTimeout(15000) { hostReady.await() }
        followWorkspaces()
    }

    // 订阅工作区注册表
    private val workspaceReady = CompletableDeferred<Unit>()
    /**
     * Subscribes to the workspace registry and suspends until the first full list has arrived or
     * the stream fails.
     */
    private suspend fun followWorkspaces() {
        sendMux(obj(
            "type" to "open",
            "streamId" to "workspaces",
            "endpoint" to "workspace/follow",
            "payload" to obj("args" to obj())
        ))
        withTimeout(15000) { workspaceReady.await() }
    }

    /**
     * Runs one request/response call on the IO dispatcher and returns the result's value, or
     * JsonNull when absent. Over remote, the reply already holds ok, value and error. Over HTTP,
     * the call is wrapped in a client-request envelope and checked by readEnvelope.
     */
    internal suspend fun rpc(endpoint: String, args: JsonObject = obj()): JsonElement = withContext(Dispatchers.IO) {
        if (remote != null) {
            val result = remote.call("harness.remote.call", obj(
                "endpoint" to endpoint,
                "payload" to obj("args" to args)
            )).o()
            // A failed remote call raises IOException with the host's message, or a generic one
            // when the message is blank.
            if (!result["ok"].b()) {
                throw IOException(result["error"].o().str("message").ifBlank { "Remote RPC 失败" })
            }
            return@withContext result["value"] ?: JsonNull
        }
        // Fresh per call; readEnvelope rejects a response whose rpcId differs.
        val id = UUID.randomUUID().toString()
        val body = obj(
            "type" to "client-request",
            "rpcId" to id,
            "method" to endpoint,
            "payload" to obj("args" to args)
        ).toString().toRequestBody("application/json".toMediaType())
        // POSTs to base/api/<endpoint>. Any non-2xx status throws before the body is read, with
        // 401 and 403 given their own messages.
        http.newCall(request("$base/api/$endpoint").post(body).build()).execute().use { response ->
            if (!response.isSuccessful) {
                val message = when (response.code) {
                    401 -> "DSH 凭据已失效，请编辑主机并更新令牌"
                    403 -> "DSH 拒绝此主机入口，请检查 Host 信任配置"
                    else -> "DSH HTTP ${response.code}"
                }
                throw IOException(message)
            }
            // Reads in 64 KiB steps, checking for coroutine cancellation between reads. The body
            // may total at most 8 MiB: exactly 8 MiB passes, and one more byte throws
            // IllegalArgumentException.
            val value = response.body?.byteStream()?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(65536)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val size = input.read(buffer)
                    if (size < 0) break
                    require(output.size() + size <= 8 * 1024 * 1024) { "DSH 返回的数据过大" }
                    output.write(buffer, 0, size)
                }
                output.toByteArray()
            } ?: throw IllegalStateException("DSH 未返回响应")
            // Multipart bodies are passed to decodeBinaryResponse along with their boundary
            // parameter; every other content type goes through StrictWire.decode.
            val envelope = when (response.body?.contentType()?.type) {
                "multipart" -> decodeBinaryResponse(value, response.body!!.contentType()!!.parameter("boundary").orEmpty())
                else -> StrictWire.decode(value)
            }
            readEnvelope(envelope, id)
        }
    }

    companion object {
        @Throws(IOException::class)
        fun readEnvelope(j: JsonObject, id: String): JsonElement {
            require(j.str("type") == "server-response") { "DSH 协议不兼容：未收到 server-response" }
            val result = j["result"].o()
            if (!result["ok"].b()) throw IOException(result["error"].o().str("message").ifBlank { "DSH RPC 失败" })
            require(j.str("rpcId") == id) { "DSH 响应编号不匹配" }
            return result["value"] ?: JsonNull
        }
        /**
         * Joins text, image and file parts with newlines. Images become a placeholder and files
         * their attachment name; other part types, such as reasoning, are skipped. For example,
         * [text "hi", image] gives "hi\n[图片]".
         */
        fun textParts(e: JsonElement?) = e.a()
            .filter { it.o().str("type") in setOf("text", "image", "file") }
            .joinToString("\n") {
                val item = it.o()
                when (item.str("type")) {
                    "image" -> "[图片]"
                    "file" -> "[文件] ${item["attachment"].o().str("name")}"
                    else -> item.str("text")
                }
            }
    }

    /**
     * Archived ids come from the workspace stream, so the split is only as fresh as the last
     * archived or baseline item.
     */
    override suspend fun sessions(): List<AgentSession> {
        return allSessions().filterNot { it.id in archivedIds }
    }

    override suspend fun archivedSessions(): List<AgentSession> {
        return allSessions().filter { it.id in archivedIds }
    }

    /**
     * Subagent sessions are dropped before the rest are turned into AgentSession values.
     */
    private suspend fun allSessions(): List<AgentSession> {
        val result = rpc("session/list", obj("_request" to obj()))
        val items = result.o()["items"].a()
            .filterNot { it.o().str("origin") == "subagent" }
        return loadSessions(items)
    }

    override suspend fun create(cwd: String) = createSession(cwd, null)

    /**
     * Synthetic workspace ids (directory:… or ungrouped) are not sent, so such sessions are
     * created without a workspace and carry an empty workspaceId.
     */
    override suspend fun createInWorkspace(cwd: String, workspace: AgentWorkspace) =
        createSession(cwd, workspace.id.takeUnless { it.startsWith("directory:") || it == "ungrouped" })

    /**
     * A blank cwd is left out of the request. The returned session uses a placeholder title until
     * a session/title event leads to a refresh.
     */
    private suspend fun createSession(cwd: String, workspaceId: String?): AgentSession {
        val request = buildJsonObject {
            if (cwd.isNotBlank()) put("cwd", cwd)
            workspaceId?.let { put("workspaceId", it) }
        }
        val result = rpc("session/create", obj("request" to request))
        val id = result.o().str("sessionId")
        require(id.isNotBlank()) { "DSH 未返回会话编号" }
        return AgentSession(id, "新对话", cwd, workspaceId = workspaceId.orEmpty())
    }

    /**
     * Cancels the previous follow stream, clears the log and drafts under the lock, then opens a
     * new stream under a fresh id. Late frames from the old stream therefore no longer match
     * followId.
     */
    override suspend fun watch(sessionId: String) {
        if (followId.isNotBlank()) sendMux(obj(
            "type" to "cancel",
            "streamId" to followId
        ))
        synchronized(log) {
            this.sessionId = sessionId
            log.clear()
            drafts.clear()
            draftIndexes.clear()
        }
        followId = UUID.randomUUID().toString()
        followReady = CompletableDeferred()
        // Asks for up to 500 messages, and for at least 50 messages or 2 turns of recent history.
        val request = obj(
            "address" to obj(
                "kind" to "session",
                "sessionId" to sessionId
            ),
            "assistantStream" to true,
            "maxMessages" to 500,
            "turnWindow" to obj(
                "minMessages" to 50,
                "minTurns" to 2
            )
        )
        sendMux(obj(
            "type" to "open",
            "streamId" to followId,
            "endpoint" to "session/follow",
            "payload" to obj("args" to obj("request" to request))
        ))
        // Completes on the snapshot item, or fails on an error frame or after 15 seconds.
        withTimeout(15000) { followReady.await() }
        // Approvals that arrived while another session was shown are emitted again for this one.
        pending.values.filter { it.sessionId == sessionId }.forEach { emit(AgentEvent.ApprovalAsked(it)) }
    }

    /**
     * Queued as a single text block; the device's time zone id goes along with the prompt.
     */
    override suspend fun send(sessionId: String, text: String) {
        rpc("session/prompt", obj(
            "request" to obj(
                "requestId" to UUID.randomUUID().toString(),
                "sessionId" to sessionId,
                "mode" to "queue",
                "content" to listOf(obj("type" to "text", "text" to text)),
                "clientTimeZone" to TimeZone.getDefault().id
            )
        ))
    }

    override suspend fun stop(sessionId: String) {
        rpc("session/cancel", obj("request" to obj("sessionId" to sessionId)))
    }

    /**
     * Flattens all groups into one list, with the group id as provider. id falls back to the model
     * field and label to id; entries still lacking an id are dropped.
     */
    override suspend fun models(): List<AgentModel> {
        val result = rpc("session/modelCatalog")
        return result.o()["groups"].a().flatMap { group ->
            val item = group.o()
            item["models"].a().map {
                val model = it.o()
                AgentModel(
                    id = model.str("id").ifBlank { model.str("model") },
                    label = model.str("name").ifBlank { model.str("id") },
                    provider = item.str("id")
                )
            }
        }.filter { it.id.isNotBlank() }
    }

    override suspend fun selectModel(sessionId: String, model: AgentModel) {
        rpc("session/selectModel", obj(
            "request" to obj(
                "sessionId" to sessionId,
                "provider" to model.provider,
                "model" to model.id
            )
        ))
    }

    /**
     * Free-text answers are wrapped as custom answers with no selected options.
     */
    override suspend fun answer(approval: Approval, allow: Boolean, answers: Map<String, String>) =
        answerSelections(approval, allow, answers.mapValues { QuestionAnswer(custom = it.value) })

    /**
     * The approval must still equal the pending entry, so one that was cancelled or already
     * answered is refused. An accepted question sends one answer per question, with empty lists
     * for unanswered ones. A declined question sends a rejection error, and a tool approval sends
     * allowed-once or rejected.
     */
    override suspend fun answerSelections(approval: Approval, allow: Boolean, answers: Map<String, QuestionAnswer>) {
        require(pending[approval.id] == approval) { "此请求已结束，请刷新会话" }
        val outcome = if (approval.kind == "question" && allow) obj(
            "kind" to "result",
            "value" to obj(
                "answers" to approval.questions.map { question ->
                    obj(
                        "id" to question.id,
                        "selected" to (answers[question.id]?.selected ?: emptyList<String>()),
                        "custom" to answers[question.id]?.custom.orEmpty()
                    )
                }
            )
        ) else if (approval.kind == "question") obj(
            "kind" to "rejected",
            "error" to obj(
                "name" to "UserQuestionError",
                "message" to "declined"
            )
        ) else obj(
            "kind" to "result",
            "value" to if (allow) "allowed-once" else "rejected"
        )
        rpc("\$events/result", obj(
            "clientId" to clientId,
            "eventId" to approval.id,
            "outcome" to outcome
        ))
        // Cleared only after the RPC succeeds; if it throws, the approval stays pending and can be
        // answered again.
        pending.remove(approval.id)
        emit(AgentEvent.ApprovalCleared(approval.id))
    }

    override suspend fun rename(sessionId: String, title: String) {
        rpc("session/rename", obj(
            "request" to obj(
                "sessionId" to sessionId,
                "title" to title
            )
        ))
        // The renamed title appears after listeners reload the session list.
        emit(AgentEvent.SessionsChanged)
    }

    override suspend fun archive(sessionId: String, archived: Boolean) {
        val endpoint = if (archived) "workspace/archiveSession" else "workspace/unarchiveSession"
        rpc(endpoint, obj("request" to obj("sessionId" to sessionId)))
        emit(AgentEvent.SessionsChanged)
    }

    /**
     * Loads the page before the oldest held record, merges it into records, then rebuilds the
     * whole log from records. Returns whether still older records exist.
     */
    override suspend fun older(sessionId: String): Boolean {
        if (this.sessionId != sessionId || !hasOlder) return false
        // The smallest held seq becomes beforeSeq; with no records there is nothing to page from.
        val before = synchronized(log) { records.keys.firstOrNull() } ?: return false
        val result = rpc("session/page", obj(
            "request" to obj(
                "address" to obj(
                    "kind" to "session",
                    "sessionId" to sessionId
                ),
                "throughSeq" to historyCursor,
                "beforeSeq" to before,
                "maxMessages" to 100
            )
        )).o()
        // watch may have switched sessions during the RPC, so the session is checked again before
        // touching shared state.
        synchronized(log) {
            if (this.sessionId != sessionId) return false
            result["records"].a().forEach {
                val e = it.o()["event"].o()
                records[e["seq"].l()] = e
            }
            // 以更早序列为底重放完整记录，保留未提交的进行中草稿
            val drafts = linkedMapOf<String, ChatItem>()
            // Items still streaming are saved because replaying records cannot rebuild them.
            log.forEach { (id, item) -> if (item.streaming) drafts[id] = item }
            log.clear()
            records.values.forEach { record(it) }
            // A saved draft is put back only if replay did not already produce an item with the
            // same id.
            drafts.forEach { (id, item) -> if (id !in log) log[id] = item }
            hasOlder = result["hasMore"].b()
            emit(AgentEvent.Items(sessionId, log.values.toList(), true))
        }
        return hasOlder
    }

   /**
    * Uploads each file in order, builds one prompt with the optional text first and one block per
    * file, then queues it. onReady is called just before the prompt is sent.
    */
   override suspend fun sendAttachments(
        sessionId: String,
        text: String,
        files: List<UploadAttachment>,
        onReady: () -> Unit
    ) {
        // With no files, this is a plain send that still signals onReady first.
        if (files.isEmpty()) {
            onReady()
            send(sessionId, text)
            return
        }
        val blocks = mutableListOf<JsonObject>()
        if (text.isNotBlank()) blocks += obj("type" to "text", "text" to text)
        files.forEach { file ->
            val bytes = withContext(Dispatchers.IO) { readAttachmentBytes(file) }
            // The bytes read must match the declared size and be at most 20 MiB, or
            // IllegalArgumentException is thrown.
            require(bytes.size.toLong() == file.bytes && bytes.size <= 20 * 1024 * 1024)
            // Over remote, the file is uploaded into the workspace and referenced by its returned
            // path in a text block.
            if (remote != null) {
                require(remote.capabilities.contains("workspace.upload.v1")) { "主机不支持工作区附件上传" }
                val path = uploadRemoteFile(remote, sessionId, file.name, bytes)
                blocks += obj(
                    "type" to "text",
                    "text" to "附件：$path"
                )
            } else {
                // Direct upload sends the raw bytes, with session id and file name as query
                // parameters; the host replies with a receipt id that the file block references.
                val url = "$base/api/session/uploadFileBinary".toHttpUrl().newBuilder()
                    .addQueryParameter("sessionId", sessionId)
                    .addQueryParameter("name", file.name)
                    .build()
                val result = withContext(Dispatchers.IO) {
                    http.newCall(
                        request(url.toString())
                            .post(bytes.toRequestBody("application/octet-stream".toMediaType()))
                            .build()
                    ).execute().use { response ->
                        if (!response.isSuccessful) {
                            throw IllegalArgumentException("上传失败（HTTP ${response.code}）")
                        }
                        WireJson.parseToJsonElement(response.body!!.string()).o()
                    }
                }
                require(result["ok"].b()) {
                    result["error"].o().str("message").ifBlank { "上传被主机拒绝" }
                }
                val value = result["value"].o()
                require(value.str("receiptId").isNotBlank()) { "主机未返回附件凭据" }
                blocks += obj(
                    "type" to "file",
                    "receiptId" to value.str("receiptId")
                )
            }
        }
        // A cancelled send stops here, so onReady is not called and no prompt goes out.
        currentCoroutineContext().ensureActive()
        onReady()
        rpc("session/prompt", obj(
            "request" to obj(
                "requestId" to UUID.randomUUID().toString(),
                "sessionId" to sessionId,
                "mode" to "queue",
                "content" to blocks,
                "clientTimeZone" to TimeZone.getDefault().id
            )
        ))
    }

    /**
     * A blank path lists ".". Entry names containing '/' or equal to "." or ".." are rejected.
     * Paths are joined onto the request path, so "src" plus "a.kt" gives "src/a.kt". Directories
     * sort first, then entries by name.
     */
    override suspend fun listFiles(sessionId: String, path: String) = rpc("workspaceFiles/list", obj(
        "workspaceFileScopeId" to sessionId,
        "path" to path.ifBlank { "." }
    )).o()["entries"].a().map {
        val entry = it.o()
        val name = entry.str("name")
        require(name.isNotBlank() && '/' !in name && name != "." && name != "..")
        WorkspaceFile(
            name,
            if (path.isBlank() || path == ".") name else "$path/$name",
            entry.str("type") == "directory",
            entry["size"].l()
        )
    }.sortedWith(compareByDescending<WorkspaceFile> { it.directory }.thenBy { it.name })

    /**
     * Stats the file, then reads it in 64 KiB ranges. Each chunk must carry the stat version and
     * the expected offset. For example, 150000 bytes are read at offsets 0, 65536 and 131072, the
     * last chunk being 18928 bytes with eof set.
     */
    @Throws(IOException::class)
    override suspend fun readFile(sessionId: String, path: String): FileContents {
        val stat = rpc("workspaceFiles/stat", obj(
            "workspaceFileScopeId" to sessionId,
            "path" to path
        )).o()
        require(stat["bytes"].l() <= 100 * 1024 * 1024) { "文件超过 100 MiB" }
        val output = ByteArrayOutputStream()
        var offset = 0L
        while (true) {
            val chunk = rpc("workspaceFiles/readBytes", obj(
                "workspaceFileScopeId" to sessionId,
                "path" to path,
                "options" to obj(
                    "range" to obj(
                        "offset" to offset,
                        "length" to 65536
                    )
                )
            )).o()
            require(chunk.str("version") == stat.str("version") && chunk["offset"].l() == offset) {
                "文件在读取期间变化"
            }
            val data = Base64.getDecoder().decode(chunk.str("data"))
            require(data.size <= 65536 && output.size() + data.size <= 100 * 1024 * 1024)
            output.write(data)
            offset += data.size
            if (chunk["eof"].b()) break
            // A non-final empty chunk would never advance the offset, so it is rejected instead of
            // looping.
            require(data.isNotEmpty()) { "主机返回空文件分片" }
        }
        // The total must equal the stat size; a file that shrank or grew between stat and the last
        // chunk is refused.
        require(output.size().toLong() == stat["bytes"].l()) { "文件大小在读取期间变化" }
        return FileContents(path.substringAfterLast('/'), output.toByteArray(), mimeFor(path))
    }

    /**
     * Creates an 80×24 terminal and registers its state, buffer and sequence before opening the
     * stream, so the first frames find them. Direct connections attach to the terminal; remote
     * connections follow it with a fresh attachment id.
     */
    override suspend fun createTerminal(sessionId: String): TerminalState {
        require(remote == null || remote.capabilities.contains("harness.terminal.v1")) { "请在主机开启远程终端" }
        val id = UUID.randomUUID().toString()
        val value = rpc("terminal/create", obj(
            "agentId" to sessionId,
            "request" to obj(
                "id" to id,
                "cols" to 80,
                "rows" to 24
            )
        )).o()
        val state = TerminalState(id, value.str("title").ifBlank { "终端" })
        terminalStates[id] = sessionId to state
        terminalScreens[id] = TerminalBuffer()
        terminalSequences[id] = 0L
        val attachmentId = UUID.randomUUID().toString()
        terminalAttachments[id] = attachmentId
        sendMux(obj(
            "type" to "open",
            "streamId" to "terminal:$id",
            "endpoint" to if (remote == null) "terminal/attach" else "terminal/follow",
            "payload" to obj(
                "args" to if (remote == null) {
                    obj(
                        "agentId" to sessionId,
                        "id" to id
                    )
                } else {
                    obj(
                        "agentId" to sessionId,
                        "id" to id,
                        "attachmentId" to attachmentId
                    )
                }
            )
        ))
        return state
    }

    /**
     * Input must belong to the given session and be at most 64 KiB once encoded. Over remote, it
     * is a plain RPC. Directly, it is a numbered stream item whose ack is awaited for up to 15
     * seconds.
     */
    override suspend fun writeTerminal(sessionId: String, terminalId: String, text: String) {
        val state = terminalStates[terminalId]
        require(state?.first == sessionId && text.toByteArray().size <= 65536)
        if (remote != null) {
            rpc("terminal/write", obj(
                "agentId" to sessionId,
                "id" to terminalId,
                "attachmentId" to terminalAttachments[terminalId],
                "data" to text
            ))
            return
        }
        // Sequences start at 1 per terminal; the matching ack frame is looked up by
        // "terminalId:sequence".
        val sequence = (terminalSequences[terminalId] ?: 0L) + 1
        terminalSequences[terminalId] = sequence
        val acknowledgement = CompletableDeferred<Unit>()
        val key = "$terminalId:$sequence"
        terminalAcks[key] = acknowledgement
        try {
            sendMux(obj(
                "type" to "item",
                "streamId" to "terminal:$terminalId",
                "value" to obj(
                    "type" to "write",
                    "sequence" to sequence,
                    "data" to text
                )
            ))
            withTimeout(15000) { acknowledgement.await() }
        } finally {
            // Removes the waiter on success, refusal or timeout, so stale keys don't build up.
            terminalAcks.remove(key)
        }
    }

    /**
     * Closes on the host, cancels the stream, then publishes the last state as inactive. The emit
     * happens only if this call removed the state, so a repeated close emits nothing.
     */
    override suspend fun closeTerminal(sessionId: String, terminalId: String) {
        require(terminalStates[terminalId]?.first == sessionId)
        rpc("terminal/close", obj(
            "agentId" to sessionId,
            "id" to terminalId
        ))
        sendMux(obj(
            "type" to "cancel",
            "streamId" to "terminal:$terminalId"
        ))
        terminalStates.remove(terminalId)?.second?.let {
            emit(AgentEvent.Terminal(sessionId, it.copy(active = false)))
            terminalScreens.remove(terminalId)
        }
    }

    /**
     * Applies one terminal frame to the buffer and publishes the new state. Frames for unknown or
     * closed terminals are dropped.
     */
    private fun terminalFrame(id: String, value: JsonObject) {
        val (sessionId, previous) = terminalStates[id] ?: return
        val screen = terminalScreens[id] ?: return
        var state = previous
        when (value.str("type")) {
            "output" -> {
                val sequence = value["sequence"].l()
                // Output must follow the last seen sequence by exactly one. After a snapshot at 7,
                // the next output must be 8; anything else throws.
                require(sequence == (terminalOutputs[id] ?: 0L) + 1L) { "终端输出序号不连续" }
                terminalOutputs[id] = sequence
                screen.feed(value.str("data"))
                state = state.copy(text = screen.text())
            }
            "snapshot" -> {
                // A snapshot replaces the screen and resets the output baseline to its own
                // sequence.
                screen.reset(value.str("screen"))
                terminalOutputs[id] = value["sequence"].l()
                state = state.copy(text = screen.text())
            }
            "state" -> state = state.copy(
                active = value["info"].o().str("state") == "running"
            )
            "ack" -> {
                // Completes or fails the writer waiting on this sequence. An ack for an unknown
                // key is ignored.
                val key = "$id:${value["sequence"].l()}"
                val deferred = terminalAcks.remove(key)
                if (value.str("refusal").isBlank()) deferred?.complete(Unit)
                else deferred?.completeExceptionally(IOException("终端输入被拒绝：${value.str("refusal")}"))
                return // 确认帧不更新终端状态
            }
        }
        terminalStates[id] = sessionId to state
        emit(AgentEvent.Terminal(sessionId, state))
    }

    /**
     * Direct frames go straight to the socket. Remote sends are launched in scope, so this returns
     * before the send happens and its failures are not seen by the caller.
     */
    private fun sendMux(value: JsonObject) {
        if (remote == null) socket.send(value) else scope.launch { remoteMux(value) }
    }

    /**
     * Routes each stream frame by streamId. Error frames fail whichever waiter owns that stream
     * and surface as an Error event. Only item frames are processed further.
     */
    internal fun frame(j: JsonObject) {
        val stream = j.str("streamId")
        if (j.str("type") == "error") {
            val error = IOException(j["error"].o().str("message").ifBlank { "DSH 数据流错误" })
            // Completing an already completed deferred has no effect, so later errors do not undo
            // a finished connect or watch.
            if (stream == "host-events") hostReady.completeExceptionally(error)
            if (stream == followId) followReady.completeExceptionally(error)
            if (stream == "workspaces") workspaceReady.completeExceptionally(error)
            emit(AgentEvent.Error(error.message.orEmpty()))
            return
        }
        if (j.str("type") != "item") return
        val v = j["value"].o()
        // Each registry change replaces the whole list or set, then signals SessionsChanged.
        // Unknown item types return early without an event.
        if (stream == "workspaces") {
            when (v.str("type")) {
                "baseline" -> v["value"].o().let { value ->
                    workspaceRegistry = value["items"].a()
                        .map { frameParseWorkspace(it.o()) }
                    archivedIds = value["archivedSessionIds"].a().map { it.s() }.toSet()
                    workspaceReady.complete(Unit)
                }
                "upsert" -> {
                    // An existing workspace is replaced in place; a new one is put at the front.
                    val workspace = frameParseWorkspace(v["workspace"].o())
                    workspaceRegistry = if (workspaceRegistry.any { it.id == workspace.id })
                        workspaceRegistry.map { if (it.id == workspace.id) workspace else it }
                    else listOf(workspace) + workspaceRegistry
                }
                "remove" -> workspaceRegistry = workspaceRegistry.filterNot { it.id == v.str("workspaceId") }
                "order" -> {
                    // Listed ids come first in the given order, followed by unlisted workspaces in
                    // their old order, and unknown ids are skipped. For example, [A,B,C] with
                    // order [C,A] becomes [C,A,B].
                    val order = v["workspaceIds"].a().map { it.s() }
                    val byId = workspaceRegistry.associateBy { it.id }
                    workspaceRegistry = order.mapNotNull { byId[it] } + workspaceRegistry
                        .filter { it.id !in order }
                }
                "replace" -> v["value"].o().let { value ->
                    workspaceRegistry = value["items"].a()
                        .map { frameParseWorkspace(it.o()) }
                    archivedIds = value["archivedSessionIds"].a().map { it.s() }.toSet()
                    workspaceReady.complete(Unit)
                }
                "archived" -> archivedIds = v["archivedSessionIds"].a()
                    .map { it.s() }.toSet()
                else -> return
            }
            emit(AgentEvent.SessionsChanged)
            return
        }
        if (stream.startsWith("terminal:")) {
            terminalFrame(stream.substringAfter(':'), v)
            return
        }
        // Items on any other stream id, including a previous follow, are ignored. Follow items are
        // applied under the log lock.
        if (stream == "host-events") hostEvent(v)
        else if (stream == followId) synchronized(log) { follow(v) }
    }

    // 工作区注册表：baseline 全量，其后增量更新
    @Volatile
    private var workspaceRegistry = emptyList<AgentWorkspace>()
    /**
     * Both registry fields are replaced whole rather than mutated, and are read without locking by
     * workspaces and the session lists.
     */
    @Volatile
    private var archivedIds = emptySet<String>()

    /**
     * A blank title falls back to the last path segment, so "/home/u/proj" gives "proj". The path
     * is wrapped as a single-entry list.
     */
    private fun frameParseWorkspace(w: JsonObject) = AgentWorkspace(
        w.str("workspaceId"),
        w.str("title").ifBlank { w.str("path").substringAfterLast('/') },
        listOf(w.str("path")),
        w["sessionIds"].a().map { it.s() }.toSet(),
        false
    )

    /**
     * Handles host-wide items: approval and question requests, their cancellation, the ready
     * handshake and session notifications.
     */
    private fun hostEvent(v: JsonObject) {
        when (v.str("type")) {
            "waterfall" -> {
                val id = v.str("eventId")
                val request = v["request"].o()
                // Any other waterfall request is not stored and only produces an Error event.
                if (v.str("event") !in setOf("approval/request", "user-questions/request")) {
                    return emit(AgentEvent.Error("主机发出了暂不支持的请求，请在电脑端处理"))
                }
                val questions = request["questions"].a().map {
                    val item = it.o()
                    Question(item.str("id"), item.str("question"), item["options"].a().map { option -> option.o().str("label") }, item["multiSelect"].b())
                }
                // Prefers the zh display reason, then en, then the raw reason field.
                val reason = request["displayReason"].o().str("zh").ifBlank {
                    request["displayReason"].o().str("en").ifBlank { request.str("reason") }
                }
                val approval = Approval(
                    id,
                    v.str("agentId"),
                    request.str("toolName").ifBlank { "Agent 想问你" },
                    reason,
                    if (v.str("event") == "user-questions/request") "question" else "approval",
                    questions
                )
                pending[id] = approval
                emit(AgentEvent.ApprovalAsked(approval))
            }
            "cancel" -> { val id = v.str("eventId"); pending.remove(id); emit(AgentEvent.ApprovalCleared(id)) }
            "ready" -> { clientId = v.str("clientId"); hostReady.complete(Unit) }
            "emit" -> {
                // For status events, args[0] is the session id and args[1] the running flag; for
                // error events, args[1] is the message.
                val a = v["args"].a()
                when (v.str("event")) {
                    "api-session/status" -> emit(AgentEvent.Running(a.getOrNull(0).s(), a.getOrNull(1).b()))
                    "api-session/added", "api-session/removed", "api-session/activity" -> emit(AgentEvent.SessionsChanged)
                    "api-session/error" -> emit(AgentEvent.Error(a.getOrNull(1).s()))
                }
            }
        }
    }

    /**
     * Applies one item of the session follow stream; called with the log lock held.
     */
    private fun follow(v: JsonObject) {
        when (v.str("type")) {
            "snapshot" -> {
                // A snapshot is a full reset: the log, drafts and records are rebuilt from its
                // records alone.
                log.clear(); drafts.clear(); draftIndexes.clear(); records.clear()
                historyCursor = v["cursor"].l()
                hasOlder = v["hasMore"].b()
                v["records"].a().forEach {
                    val e = it.o()["event"].o()
                    records[e["seq"].l()] = e
                    record(e)
                }
                // An attempt still streaming is replayed as a start frame plus chunks numbered
                // from 0. Chunk frames pass through as they are, and batched text or reasoning
                // texts become one delta each.
                val active = v["assistantStream"].o()["activeAttempt"].o()
                if (active.str("attemptId").isNotBlank()) {
                    val attemptId = active.str("attemptId")
                    assistantFrame(obj("type" to "start", "attemptId" to attemptId, "turn" to active["turn"], "step" to active["step"]))
                    var index = 0L
                    active["stream"].a().forEach { item ->
                        val frame = item.o()
                        if (frame.str("type") == "chunk") assistantFrame(obj("type" to "chunk", "attemptId" to attemptId, "index" to index, "chunk" to frame["chunk"]).also { index += 1 })
                        if (frame.str("type") in setOf("text-chunks", "reasoning-chunks")) {
                            frame["texts"].a().forEach { text ->
                                assistantFrame(obj("type" to "chunk", "attemptId" to attemptId, "index" to index, "chunk" to obj("type" to if (frame.str("type") == "text-chunks") "text-delta" else "reasoning-delta", "text" to text)).also { index += 1 })
                            }
                        }
                    }
                    // After the replay, the index jumps to the host's nextIndex, so live chunks
                    // already covered by the replay are dropped as repeats.
                    draftIndexes[attemptId] = active["nextIndex"].l()
                }
                val status = v["projections"].o()
                emit(AgentEvent.Running(sessionId, status["running"].b()))
                // Shown when the snapshot is truncated; older replaces the log, and this notice
                // with it.
                if (v["hasMore"].b()) log["history-limit"] = ChatItem("history-limit", "notice", "显示最近的对话记录；完整历史保留在电脑上")
                emit(AgentEvent.Items(sessionId, log.values.toList(), true))
                followReady.complete(Unit)
            }
            "event" -> {
                val e = v["event"].o()
                records[e["seq"].l()] = e
                // Keeps the cursor at the highest seq even if events arrive out of order.
                historyCursor = maxOf(historyCursor, e["seq"].l())
                record(e)
                emit(AgentEvent.Items(sessionId, log.values.toList(), true))
            }
            "assistant-stream" -> { assistantFrame(v["frame"].o()); emit(AgentEvent.Items(sessionId, log.values.toList(), true)) }
        }
    }

    /**
     * Builds streaming drafts from assistant frames. A draft's id a-turn-step equals the id record
     * gives the final message, so the committed message overwrites the draft in place.
     */
    private fun assistantFrame(f: JsonObject) {
        val attempt = f.str("attemptId")
        when (f.str("type")) {
            "start" -> { drafts[attempt] = "a-${f["turn"].l()}-${f["step"].l()}"; draftIndexes[attempt] = 0L }
            "chunk" -> {
                val id = drafts[attempt] ?: return
                val index = f["index"].l()
                // Repeated or replayed chunks below the expected index are skipped; any higher
                // index is accepted and moves the expectation past it.
                if (index < (draftIndexes[attempt] ?: 0L)) return
                draftIndexes[attempt] = index + 1
                val c = f["chunk"].o()
                when (c.str("type")) {
                    "text-delta" -> {
                        val old = log[id] ?: ChatItem(id, "assistant", "")
                        // Text keeps only the last 250000 characters, and reasoning below only the
                        // last 100000.
                        log[id] = old.copy(text = (old.text + c.str("text")).takeLast(250000), streaming = true)
                    }
                    "reasoning-delta" -> {
                        val rid = "r-$attempt"
                        val old = log[rid] ?: ChatItem(rid, "tool", "", "思考过程")
                        log[rid] = old.copy(text = (old.text + c.str("text")).takeLast(100000), streaming = true)
                    }
                }
            }
            "end" -> {
                val id = drafts[attempt]
                // Committed drafts stay in the log with streaming off. Any other outcome removes
                // both the text draft and the reasoning draft.
                if (f["outcome"].o().str("kind") == "committed") {
                    id?.let { old -> log[old]?.let { log[old] = it.copy(streaming = false) } }
                    log["r-$attempt"]?.let { log[it.id] = it.copy(streaming = false) }
                } else {
                    id?.let(log::remove)
                    log.remove("r-$attempt")
                }
                drafts.remove(attempt); draftIndexes.remove(attempt)
            }
        }
    }

    /**
     * Turns one session event into log items with ids derived from the event: u-seq, a-turn-step,
     * reason-seq or t-callId. Replaying the same event therefore overwrites rather than
     * duplicates.
     */
    private fun record(e: JsonObject) {
        val d = e["data"].o()
        val seq = e["seq"].l()
        when (e.str("type")) {
            "session/title" -> emit(AgentEvent.SessionsChanged)
            "user/message" -> {
                // Messages whose source kind is runtime-context, skill-catalog or system are not
                // shown.
                if (d["source"].o().str("kind") in setOf("runtime-context", "skill-catalog", "system")) return
                val text = textParts(d["content"])
                if (text.isNotBlank()) log["u-$seq"] = ChatItem("u-$seq", "user", text)
            }
            "assistant/message" -> {
                val id = "a-${d["turn"].l()}-${d["step"].l()}"
                // The final message supersedes any draft writing to the same id; those drafts and
                // their reasoning drafts are dropped.
                drafts.filterValues { it == id }.keys.forEach { drafts.remove(it); draftIndexes.remove(it); log.remove("r-$it") }
                val message = d["message"].o()
                log[id] = ChatItem(id, "assistant", textParts(message["content"]))
                val reason = message["content"].a().filter { it.o().str("type") == "reasoning" }.joinToString("\n") { it.o().str("text") }
                if (reason.isNotBlank()) log["reason-$seq"] = ChatItem("reason-$seq", "tool", reason, "思考过程", "completed")
            }
            "turn/start" -> emit(AgentEvent.Running(sessionId, true))
            "turn/end" -> { emit(AgentEvent.Running(sessionId, false)); emit(AgentEvent.SessionsChanged) }
            "tool/call" -> {
                val id = "t-${d.str("callId")}"
                log[id] = ChatItem(id, "tool", d.str("arguments"), d.str("name"), "inProgress")
            }
            "tool/result" -> {
                val result = d["message"].o(); val id = "t-${result.str("toolCallId")}"
                val old = log[id] ?: ChatItem(id, "tool", "", "工具结果")
                val ok = !result["isError"].b() && d["error"] == null
                // Results are appended to the call's arguments after a newline, cut to 250000
                // characters. The item is marked failed when the message has isError set or the
                // data has an error field.
                log[id] = old.copy(text = (old.text + "\n" + textParts(result["content"])).take(250000), status = if (ok) "completed" else "failed")
            }
        }
    }

    /**
     * Stops the remote connection, pending launched sends and the socket, then the HTTP calls,
     * pool and executor. The event queue is closed last, so collectors of events finish.
     */
    override fun close() {
        remote?.close()
        scope.cancel()
        socket.close()
        http.dispatcher.cancelAll()
        http.connectionPool.evictAll()
        http.dispatcher.executorService.shutdown()
        queue.close()
    }
}
