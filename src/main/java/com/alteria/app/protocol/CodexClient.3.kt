package com.alteria.app.protocol

import com.alteria.app.data.AgentEvent
import com.alteria.app.data.AgentModel
import com.alteria.app.data.Approval
import com.alteria.app.data.QuestionAnswer
import com.alteria.app.data.a
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.str
import com.alteria.app.data.toJson
import com.alteria.app.remote.RemoteConnection
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CodexClient(
    private val remote: RemoteConnection?,
    private val execution: CodexExecution? = null
) : AgentClient {
    private var executionJob: Job? = null
    @Volatile
    private var executionStopping = false
    private val turns = ConcurrentHashMap<String, String>()
    /**
     * Threads whose first turn has not started yet; their name is applied after it starts.
     */
    private val freshThreads = ConcurrentHashMap<String, JsonObject>()
    private val resumedThreads = ConcurrentHashMap.newKeySet<String>()
    private val selected = ConcurrentHashMap<String, AgentModel>()

    private suspend fun ensureResumed(sessionId: String) {
        // Each thread is resumed at most once per client, and only when there is no remote
        // connection.
        if (remote == null && sessionId !in resumedThreads) {
            call("thread/resume", obj("threadId" to sessionId, "excludeTurns" to true))
            resumedThreads.add(sessionId)
        }
    }

    override suspend fun send(sessionId: String, text: String) {
        if (execution != null) {
            sendCli(sessionId, text)
            return
        }
        ensureResumed(sessionId)
        val params = buildJsonObject {
            put("threadId", sessionId)
            put("input", listOf(obj("type" to "text", "text" to text)).toJson())
            selected[sessionId]?.let { put("model", it.id) }
        }
        // The pending name is read before turn/start, because a started turn removes the thread
        // from freshThreads below.
        val pendingName = freshThreads[sessionId]?.let { str(it, "name") }.orEmpty()
        val result = call("turn/start", params)
        val turn = o(o(result)["turn"])
        // A failed rename is reported as an error event but does not fail the send, since the
        // message already went out.
        if (pendingName.isNotBlank()) {
            runCatching { call("thread/name/set", obj("threadId" to sessionId, "name" to pendingName)) }
                .onFailure { emit(AgentEvent.Error("消息已发送，但会话名称保存失败")) }
        }
        // Without a turn id the thread stays fresh, so the name is retried on the next send and
        // stop finds no turn.
        if (str(turn, "id").isNotBlank()) {
            turns[sessionId] = str(turn, "id")
            freshThreads.remove(sessionId)
        }
        emit(AgentEvent.Running(sessionId, true))
    }

    override suspend fun stop(sessionId: String) {
        execution?.let { current ->
            check(executionJob?.isActive == true && sessionId in turns) { "没有当前连接可中断的 CLI 任务" }
            // The volatile flag is raised before interrupt() so other threads see it once the
            // interrupt takes effect.
            executionStopping = true
            current.interrupt()
            return
        }
        val turn = turns[sessionId] ?: error("没有当前连接可中断的任务，请刷新会话")
        call("turn/interrupt", obj("threadId" to sessionId, "turnId" to turn))
    }

    override suspend fun models(): List<AgentModel> {
        val result = call("model/list", obj("limit" to 100))
        return a(o(result)["data"]).map {
            val value = o(it)
            AgentModel(
                str(value, "model").ifBlank { str(value, "id") },
                str(value, "displayName").ifBlank { str(value, "model") }
            )
        }
    }

    override suspend fun selectModel(sessionId: String, model: AgentModel) {
        // Fresh threads skip the resume; the model reaches the server through the next turn/start.
        if (execution == null && sessionId !in freshThreads) {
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
        answerSelections(approval, allow, answers.mapValues { QuestionAnswer(text = it.value) })
    }

    companion object
}
