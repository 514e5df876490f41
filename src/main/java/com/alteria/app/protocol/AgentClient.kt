/*
 * Declares the single contract the app uses to talk to a connected agent: a caller connects first,
 * then lists sessions and workspaces, watches one session, and acts on it by sending text or
 * files, stopping, changing model, answering approvals, browsing files and running terminals.
 * Events from the server arrive on a flow, or through a Listener callback for one run. The
 * interface extends AutoCloseable, so every client must be closed to release its connection.
 * Capabilities are a plain property, so a caller can check what the server supports without a
 * suspending call.
 */
package com.alteria.app.protocol

import com.alteria.app.data.AgentEvent
import com.alteria.app.data.AgentModel
import com.alteria.app.data.AgentSession
import com.alteria.app.data.AgentWorkspace
import com.alteria.app.data.Approval
import com.alteria.app.data.ClientCapabilities
import com.alteria.app.data.FileContents
import com.alteria.app.data.QuestionAnswer
import com.alteria.app.data.TerminalState
import com.alteria.app.data.UploadAttachment
import com.alteria.app.data.WorkspaceFile
import kotlinx.coroutines.flow.Flow

/** One connected agent server, DSH or Codex, as the view model drives it. */
interface AgentClient : AutoCloseable {
    /** Receives the events of one run, as [events] would. */
    fun interface Listener {
        /**
         * Called once per event; it is a plain function, so it cannot suspend.
         */
        fun onEvent(event: AgentEvent)
    }

    /**
     * Collected for the lifetime of the connection; watch chooses which session's events it
     * carries.
     */
    val events: Flow<AgentEvent>
    val capabilities: ClientCapabilities

    /**
     * Suspends until the link is usable; the other calls assume it has returned.
     */
    suspend fun connect()
    suspend fun sessions(): List<AgentSession>
    suspend fun archivedSessions(): List<AgentSession>
    suspend fun workspaces(): List<AgentWorkspace>
    suspend fun create(cwd: String): AgentSession
    suspend fun createInWorkspace(cwd: String, workspace: AgentWorkspace): AgentSession
    suspend fun watch(sessionId: String)
    /**
     * Not suspending, so it can only report what the client already knows, with no round trip to
     * the server.
     */
    fun hasOlder(sessionId: String): Boolean
    suspend fun older(sessionId: String): Boolean
    suspend fun send(sessionId: String, text: String)
    /**
     * onReady is a plain callback passed in by the caller, separate from the suspending call's own
     * return.
     */
    suspend fun sendAttachments(sessionId: String, text: String, files: List<UploadAttachment>, onReady: () -> Unit)
    suspend fun stop(sessionId: String)
    suspend fun models(): List<AgentModel>
    suspend fun selectModel(sessionId: String, model: AgentModel)
    suspend fun answer(approval: Approval, allow: Boolean, answers: Map<String, String>)
    /**
     * Like answer, but each answer is a QuestionAnswer rather than a string; the approval card
     * builds such maps keyed by question id.
     */
    suspend fun answerSelections(approval: Approval, allow: Boolean, answers: Map<String, QuestionAnswer>)
    suspend fun rename(sessionId: String, title: String)
    suspend fun archive(sessionId: String, archived: Boolean)
    suspend fun listFiles(sessionId: String, path: String): List<WorkspaceFile>
    suspend fun readFile(sessionId: String, path: String): FileContents
    suspend fun createTerminal(sessionId: String): TerminalState
    suspend fun writeTerminal(sessionId: String, terminalId: String, text: String)
    suspend fun closeTerminal(sessionId: String, terminalId: String)
    override fun close()
}
