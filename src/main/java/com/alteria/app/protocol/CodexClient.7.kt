package com.alteria.app.protocol

import com.alteria.app.data.AgentEvent
import com.alteria.app.data.ChatItem
import com.alteria.app.data.WorkspaceFile
import com.alteria.app.data.a
import com.alteria.app.data.b
import com.alteria.app.data.l
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.str
import com.alteria.app.remote.RemoteConnection
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

class CodexClient(
    private val remote: RemoteConnection? = null,
    private val scope: CoroutineScope
) : AgentClient {

    private val turns = ConcurrentHashMap<String, String>()
    private val freshThreads = ConcurrentHashMap<String, JsonObject>()
    private val resumedThreads: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private var executionJob: Job? = null
    @Volatile private var executionStopping = false

    private suspend fun sendCli(originalId: String, prompt: String, images: List<String> = emptyList()) {
        // Only one CLI task may run per connection at a time.
        check(executionJob?.isActive != true) { "当前连接已有 CLI 任务，请先停止或等待完成" }
        val fresh = freshThreads[originalId]
        val thread = fresh ?: call(
            "thread/read",
            obj("threadId" to originalId, "includeTurns" to false)
        ).o()["thread"].o()
        val cwd = thread.str("cwd")
        // The working directory must be an absolute path.
        require(cwd.startsWith("/")) { "请为会话选择电脑工作目录" }
        // A failed unsubscribe is ignored, so the run still starts.
        runCatching { call("thread/unsubscribe", obj("threadId" to originalId)) }
        resumedThreads.remove(originalId)
        val turn = UUID.randomUUID().toString()
        // A new turn id replaces any earlier one for this session, and listeners and loops of the
        // older turn stop forwarding.
        turns[originalId] = turn
        executionStopping = false
        update(originalId, ChatItem("cli-user-$turn", "user", prompt))
        emit(AgentEvent.Running(originalId, true))
        executionJob = scope.launch {
            val runCompleted = AtomicBoolean(false)
            // Only events of the current turn are forwarded.
            val listener = AgentClient.Listener { event ->
                val currentTurn = turns[originalId] == turn
                if (currentTurn) {
                    // Only the first Running(false) of a run is forwarded, so a run's end reaches
                    // listeners once even when several sources report it.
                    if (event is AgentEvent.Running && !event.running && !runCompleted.compareAndSet(false, true)) return@Listener
                    emit(event)
                }
            }
            val convertedImages = withContext(Dispatchers.IO) { imagesToInput(images) }
            try {
                val runId = startCodexExecution(
                    CodexExecuteRequest(originalId, cwd, prompt, thread.str("model"), fresh != null, convertedImages),
                    listener
                ).ensureExecutionStatus()
                while (turns[originalId] == turn) {
                    val current = latestOutput(runId)
                    // The turn is checked again because it may change while the latest output is
                    // fetched.
                    if (current != null && turns[originalId] == turn) emit(current)
                    val status = waitForExecutionStatus(runId, turns, originalId, turn, executionStopping)
                    if (status == "completed") {
                        // A run that completes after a stop request is reported as interrupted,
                        // not as finished.
                        if (executionStopping) {
                            apply("interrupted", emptyList(), true)
                            finishRun(originalId, turn, "collected", runCompleted)
                        }
                        break
                    }
                    if (status == "failed" && !executionStopping) throw IllegalStateException("Codex CLI 执行失败")
                    // Any other status while stopping ends the run through the generic error
                    // handler.
                    if (executionStopping) throw IllegalStateException("Codex CLI 已停止")
                }
            } catch (error: CancellationException) {
                // Cleanup runs under NonCancellable so it can still suspend after cancellation.
                // The cancellation is swallowed only when the user stopped the run.
                val userStopped = withContext(NonCancellable) { interruptCliAndClose(originalId, turn, listener, runCompleted) }
                if (!userStopped) throw error
            } catch (error: Exception) {
                finishRun(originalId, turn, error.message ?: "本机 Codex CLI 执行失败", runCompleted)
            } finally {
                executionJob = null
                executionStopping = false
                // Clear the turn only if it is still this one, so a turn started meanwhile keeps
                // its entry.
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
        require(cwd.startsWith('/')) { "会话缺少工作目录" }
        return cwd
    }

    override suspend fun listFiles(sessionId: String, path: String): List<WorkspaceFile> {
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
            // Entries are sorted with directories first, then by name.
            return value["value"].o()["entries"].a().map { element ->
                val entry = element.o()
                val name = entry.str("name")
                // Each entry name must be one path component, so joined paths stay directly under
                // the listed directory.
                require(name.isNotBlank() && '/' !in name && name !in listOf(".", ".."))
                // Relative path, for example path "src" with name "a.kt" gives "src/a.kt", and a
                // blank path gives "a.kt".
                WorkspaceFile(
                    name,
                    if (path.isBlank()) name else "$path/$name",
                    entry.str("type") == "directory",
                    entry["size"].l()
                )
            }.sortedWith(compareByDescending<WorkspaceFile> { it.isDirectory }.thenBy { it.name })
        }
        val cwd = root(sessionId)
        val absolute = safeWorkspacePath(cwd, path)
        return call("fs/readDirectory", obj("path" to absolute)).o()["entries"].a().map { element ->
            val entry = element.o()
            val name = entry.str("fileName")
            require('/' !in name && name !in listOf(".", ".."))
            WorkspaceFile(name, if (path.isBlank()) name else "$path/$name", entry["isDirectory"].b())
        }.sortedWith(compareByDescending<WorkspaceFile> { it.isDirectory }.thenBy { it.name })
    }
}
