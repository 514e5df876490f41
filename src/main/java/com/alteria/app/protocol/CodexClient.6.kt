package com.alteria.app.protocol

import com.alteria.app.data.AgentEvent
import com.alteria.app.data.AgentModel
import com.alteria.app.data.UploadAttachment
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.str
import com.alteria.app.data.toJson
import com.alteria.app.remote.RemoteConnection
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CodexClient private constructor(
    private val remote: RemoteConnection?,
    private val execution: CodexExecution?,
) : AgentClient {
    private val turns = ConcurrentHashMap<String, String>()
    private val freshThreads = ConcurrentHashMap<String, JsonObject>()
    private val selected = ConcurrentHashMap<String, AgentModel>()

    // Sends the user's text together with file attachments: the files are written to the
    // workspace or uploaded to the remote side, then a turn is started (or the CLI is used).
    override suspend fun sendAttachments(
        sessionId: String,
        text: String,
        files: List<UploadAttachment>,
        onReady: () -> Unit,
    ) {
        // With no files this falls back to the plain text send, and onReady still fires before it.
        if (files.isEmpty()) {
            onReady()
            send(sessionId, text)
            return
        }
        if (execution != null) {
            val cwd = root(sessionId)
            val sourceImages = ArrayList<String>()
            val remotePrompt = buildList {
                add(text)
                files.forEach { file ->
                    val bytes = withContext(Dispatchers.IO) { readAttachment(file) }
                    // Each read must match the declared size and stay within 20 MiB (20,971,520
                    // bytes). A failure throws after earlier files in the list were already
                    // written.
                    require(bytes.size == file.bytes && bytes.size <= 20 * 1024 * 1024)
                    val dir = "$cwd/.agent-deck-attachments"
                    call("fs/createDirectory", obj("path" to dir, "recursive" to true))
                    // The random UUID prefix keeps same-named files from overwriting each other.
                    // substringAfterLast drops any directory part, so "a/b.png" is stored as
                    // "<uuid>-b.png" inside dir.
                    val path = "$dir/${UUID.randomUUID()}-${file.name.substringAfterLast('/')}"
                    call("fs/writeFile", obj("path" to path, "dataBase64" to Base64.getEncoder().encodeToString(bytes)))
                    // Images go to the CLI as a separate list. Other files are named in the prompt
                    // text, one line each.
                    if (file.mime.startsWith("image/")) sourceImages.add(path) else add("附件：$path")
                }
            }.joinToString("\n")
            onReady()
            return sendCli(sessionId, remotePrompt, sourceImages)
        }
        ensureResumed(sessionId)
        val input = buildList {
            if (text.isNotBlank()) add(obj("type" to "text", "text" to text))
            // A cached thread avoids the thread/read call. Only its cwd is used, and only in the
            // local-write branch.
            val thread = freshThreads[sessionId]
                ?: o(o(call("thread/read", obj("threadId" to sessionId, "includeTurns" to false)))["thread"])
            files.forEach { file ->
                val bytes = withContext(Dispatchers.IO) { readAttachment(file) }
                require(bytes.size == file.bytes && bytes.size <= 20 * 1024 * 1024)
                // Inline data URLs are used only without a remote. With a remote, images are
                // uploaded like any other file.
                if (file.mime.startsWith("image/") && remote == null) {
                    add(obj("type" to "image", "url" to "data:${file.mime};base64,${Base64.getEncoder().encodeToString(bytes)}"))
                } else if (remote != null) {
                    val path = uploadRemoteFile(remote, "codex:$sessionId", file.name, bytes)
                    add(obj("type" to "text", "text" to "附件：$path"))
                } else {
                    val threadCwd = str(thread, "cwd")
                    // The thread's cwd must be an absolute path before it becomes the attachment
                    // root.
                    require(threadCwd.startsWith('/'))
                    val dir = "$threadCwd/.agent-deck-attachments"
                    call("fs/createDirectory", obj("path" to dir, "recursive" to true))
                    val path = "$dir/" + UUID.randomUUID() + "-" + file.name.substringAfterLast('/')
                    call("fs/writeFile", obj("path" to path, "dataBase64" to Base64.getEncoder().encodeToString(bytes)))
                    add(obj("type" to "text", "text" to "附件：$path"))
                }
            }
        }
        // Cancellation during reads or uploads stops here, before onReady and before a turn is
        // started.
        currentCoroutineContext().ensureActive()
        onReady()
        if (remote != null) call("thread/resume", obj("threadId" to sessionId))
        val result = call("turn/start", buildJsonObject {
            put("threadId", sessionId)
            put("input", input.toJson())
            selected[sessionId]?.let { put("model", it.id) }
        })
        val turn = o(o(result)["turn"])
        // The turn id is recorded per session, replacing any earlier one.
        turns[sessionId] = str(turn, "id")
        emit(AgentEvent.Running(sessionId, true))
    }

}
