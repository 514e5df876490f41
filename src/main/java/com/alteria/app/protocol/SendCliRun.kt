/*
 * Runs one prompt through the CLI execution for a thread, turning each streamed JSON event into
 * item updates and agent events. A fresh thread starts under a local id; when the CLI reports its
 * real id, the watched thread, items, turn and model selection move to it, and currentId is
 * updated so the caller sees the new id. Flags set inside the event callback are read after
 * execute returns to decide whether to report an unfinished run. After a completed run on a
 * renamed thread, the project and name are sent to the server by best-effort calls.
 */
package com.alteria.app.protocol

import com.alteria.app.data.AgentEvent
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.str
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject

internal suspend fun CodexClient.sendCliRun(
    fresh: JsonObject?,
    originalId: String,
    cwd: String,
    prompt: String,
    images: List<String>,
    currentId: Ref.ObjectRef<String>,
    thread: JsonObject,
    turn: String,
) {
    // Both flags are set only inside the event callback and read once execute has returned.
    var completed = false
    var failed = false
    // finish reads currentId.element, so after a rename it clears the turn and reports not-running
    // under the server id rather than originalId.
    fun finish() {
        turns.remove(currentId.element)
        emit(AgentEvent.Running(currentId.element, false))
        emit(AgentEvent.SessionsChanged)
    }
    try {
        // A fresh thread sends an empty threadId so the CLI starts a new one, and a missing model
        // selection sends an empty model.
        val request = obj(
            "threadId" to if (fresh == null) originalId else "",
            "cwd" to cwd,
            "text" to prompt,
            "model" to (selected[originalId]?.id ?: ""),
            "images" to images
        )
        // If execution is null, the NullPointerException is caught below and emitted as an error.
        val status = execution!!.execute(request) { event ->
            when (event.str("type")) {
                "thread.started" -> {
                    val serverThreadId = event.str("thread_id")
                    // A thread id that does not parse as a UUID makes require throw.
                    require(runCatching { UUID.fromString(serverThreadId) }.isSuccess) {
                        "CLI 返回了无效会话编号"
                    }
                    // A fresh thread gets its real id from the CLI; move local state over to it.
                    if (serverThreadId != originalId) {
                        // Only a fresh thread may change its id, so a resumed thread reported
                        // under another id is an error.
                        require(fresh != null) { "CLI 续接到了其他会话" }
                        currentId.element = serverThreadId
                        if (watching == originalId) watching = serverThreadId
                        // Items and the model selection are carried over only when they exist
                        // under the old id.
                        items.remove(originalId)?.let { items[serverThreadId] = it }
                        turns.remove(originalId)
                        turns[serverThreadId] = turn
                        selected.remove(originalId)?.let { selected[serverThreadId] = it }
                        freshThreads.remove(originalId)
                        // With a blank name, an 80-character prompt gives a title made of its
                        // first 50 characters.
                        val parsed = parseSession(thread)
                        val name = thread.str("name")
                        emit(
                            AgentEvent.SessionReplaced(
                                originalId,
                                parsed.copy(
                                    id = serverThreadId,
                                    title = name.ifBlank { prompt.take(50) },
                                    running = true
                                )
                            )
                        )
                    }
                }
                "item.started", "item.updated", "item.completed" -> {
                    // The last argument is true for started and updated events and false for
                    // completed ones, and a null result is dropped.
                    CodexClient.cliItem(
                        event["item"].o(),
                        turn,
                        event.str("type") != "item.completed"
                    )?.let { update(currentId.element, it) }
                }
                "turn.completed" -> completed = true
                "turn.failed" -> {
                    failed = true
                    // While stopping, the error event is suppressed, but failed is still set, so
                    // no unfinished-run error follows.
                    if (!executionStopping) {
                        val message =
                            event["error"].o().str("message")
                                .ifBlank { "电脑 CLI 执行失败" }
                        emit(AgentEvent.Error(executionError(message)))
                    }
                }
                "error" -> {
                    val message = event.str("message")
                    // Messages starting with "Reconnecting" are neither marked failed nor
                    // reported.
                    if (!executionStopping && !message.startsWith("Reconnecting")) {
                        failed = true
                        emit(AgentEvent.Error(executionError(message)))
                    }
                }
            }
        }
        // This fires only when the stream ended without a completion or failure event, nothing is
        // stopping, and the status is not 130.
        if (!executionStopping && !completed && !failed && status != 130) {
            emit(AgentEvent.Error("电脑 CLI 未完成任务（退出码 $status）"))
        }
        // Only a thread that changed id and completed its turn gets its metadata pushed.
        if (currentId.element != originalId && completed) {
            if (thread.str("projectId").isNotBlank()) {
                // Failures of these calls are discarded by runCatching.
                runCatching {
                    call(
                        "thread/metadata/update",
                        obj(
                            "threadId" to currentId.element,
                            "projectId" to thread.str("projectId")
                        )
                    )
                }
            }
            if (thread.str("name").isNotBlank()) {
                runCatching {
                    call(
                        "thread/name/set",
                        obj("threadId" to currentId.element, "name" to thread.str("name"))
                    )
                }
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown instead of becoming an error event, and finally still runs.
        throw error
    } catch (error: Exception) {
        emit(AgentEvent.Error(executionError(error.message ?: "电脑 CLI 执行失败")))
    } finally {
        // finish runs after success, failure and cancellation alike.
        finish()
    }
}
