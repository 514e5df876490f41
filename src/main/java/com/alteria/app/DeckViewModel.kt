/*
 * Keeps the whole app state in one MutableStateFlow and provides one method per user action. Each
 * method reads what it needs on the calling thread: the client, the current session, the draft key
 * and a generation counter. It then launches the work on the IO dispatcher, often through helper
 * classes such as DeckViewModelAction that take this model. A new connection or a disconnect
 * increments generation and closes the old client and tunnel. Opening or closing a session
 * increments workspaceEpoch, the host editor uses draftGeneration, and the Remote account flows
 * use remoteEpoch. A job compares its captured counter with the current one before it shows a
 * result. Saved settings change only through save, which is serialised by a mutex.
 */
package com.alteria.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alteria.app.data.AgentEvent
import com.alteria.app.data.AgentKind
import com.alteria.app.data.AgentModel
import com.alteria.app.data.AgentSession
import com.alteria.app.data.AgentWorkspace
import com.alteria.app.data.Approval
import com.alteria.app.data.ChatItem
import com.alteria.app.data.HostProfile
import com.alteria.app.data.QuestionAnswer
import com.alteria.app.data.RemoteAccount
import com.alteria.app.data.RemoteHost
import com.alteria.app.data.RemoteProvider
import com.alteria.app.data.SavedState
import com.alteria.app.data.SavedStore
import com.alteria.app.data.Transport
import com.alteria.app.data.UploadAttachment
import com.alteria.app.protocol.AgentClient
import com.alteria.app.protocol.CodexClient
import com.alteria.app.protocol.DshClient
import com.alteria.app.protocol.SshTunnel
import com.alteria.app.remote.RemoteApi
import com.alteria.app.remote.RemoteConnection
import com.alteria.app.remote.RoveConnection
import com.alteria.app.remote.RoveInvitation
import com.alteria.app.update.AppUpdater
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The app's state and everything that changes it. Work runs off the main thread; every result is
 * applied only while [generation] (the connection), [workspaceEpoch] (the open session's view) or
 * [draftGeneration] (the host editor) still match the request's.
 */
class DeckViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Helpers in this package write it directly. Every change goes through update, which applies
     * each function atomically against the latest value, so updates from parallel IO coroutines
     * are not lost.
     */
    internal val _state = MutableStateFlow(DeckState())
    val state: StateFlow<DeckState> = _state.asStateFlow()
    /**
     * Saved hosts, accounts and settings are persisted as one file in the app's private files
     * directory.
     */
    internal val store = SavedStore(File(application.filesDir, "saved.json"))
    val updates = AppUpdater(application, viewModelScope)
    /**
     * Incremented only by closeConnection. A job that captured an older value treats its client as
     * gone and drops its result.
     */
    @Volatile internal var generation = 0
    /**
     * Incremented on connect, disconnect, openSession and closeSession, so file and session work
     * started for an earlier view is discarded.
     */
    @Volatile internal var workspaceEpoch = 0
    @Volatile internal var draftGeneration = 0
    /**
     * Incremented by a server change, the start of a login, a login cancel and a sign-out.
     * remoteJob hides the errors and busy state of older epochs.
     */
    @Volatile internal var remoteEpoch = 0
    /**
     * Set by the host test when its SSH key check raises a trust prompt. acceptTrust reads it to
     * decide whether to rerun the test or to connect.
     */
    @Volatile internal var trustIsTest = false
    /**
     * These are Volatile because they are replaced from IO coroutines and read by action methods
     * on the caller's thread.
     */
    @Volatile internal var client: AgentClient? = null
    @Volatile internal var tunnel: SshTunnel? = null
    internal var eventJob: Job? = null
    internal var watchJob: Job? = null
    internal var fileJob: Job? = null
    /**
     * Together with eventJob, watchJob and fileJob, it is cancelled by closeConnection.
     */
    private var connectJob: Job? = null
    private var testJob: Job? = null
    private var roveJob: Job? = null
    /** A session id the agent replaced (Codex CLI runs) -> its replacement. */
    internal val sessionReplacements = ConcurrentHashMap<String, String>()
    /**
     * Held for each save, so the read of the saved state, the file write and the state update of
     * one change cannot interleave with another change.
     */
    private val saving = Mutex()

    init {
        launch {
            // Loading runs on IO. loaded=true is set together with the saved state, so the UI
            // never sees loaded without data.
            val saved = DeckViewModelSavedLoader(this@DeckViewModel)()
            _state.update { it.copy(saved = saved, loaded = true) }
            // Auto-connect only dials the selected host, and only when it still exists in the
            // saved host list.
            if (saved.autoConnect) saved.hosts.find { it.id == saved.selectedId }?.let { connect(it) }
        }
    }

    /**
     * Every job runs in viewModelScope on Dispatchers.IO, so close() cancelling that scope ends
     * all of them.
     */
    private fun launch(block: suspend CoroutineScope.() -> Unit) = viewModelScope.launch(Dispatchers.IO, block = block)

    /** Applies [change] to the saved state, writes it to the store, then shows it. */
    internal suspend fun save(change: (SavedState) -> SavedState) = saving.withLock {
        // The base is read inside the lock, so two quick saves each apply to the result of the
        // other rather than to the same old value.
        val next = change(_state.value.saved)
        // The file is written before the state is shown. If the write throws, the state is left
        // unchanged and the exception propagates to the calling coroutine.
        store.write(next)
        _state.update { it.copy(saved = next) }
    }

    fun fail(message: String) = _state.update { it.copy(error = message) }
    fun reportError(message: String) = fail(message)
    fun clearError() = _state.update { it.copy(error = null) }

    // Hosts and the host test.

    fun editHost(profile: HostProfile?) {
        // The increment makes a test still running for the previous draft drop its notice and
        // trust results. A null profile opens a blank HostProfile.
        draftGeneration += 1
        testJob?.cancel()
        _state.update { it.copy(editing = profile ?: HostProfile(), notice = null, testing = false, error = null) }
    }

    fun closeEditor() {
        draftGeneration += 1
        testJob?.cancel()
        _state.update { it.copy(editing = null, notice = null, testing = false) }
    }

    fun saveHost(profile: HostProfile) {
        // validate returns an error message or null, and an invalid profile is never saved.
        profile.validate()?.let { fail(it); return }
        launch {
            // A host with a known id is replaced in place, keeping list order. A new id is
            // appended.
            save { s -> s.copy(hosts = if (s.hosts.any { it.id == profile.id }) s.hosts.map { if (it.id == profile.id) profile else it } else s.hosts + profile) }
            _state.update { it.copy(editing = null, error = null) }
        }
    }

    fun deleteHost(profile: HostProfile) {
        // Disconnect happens first when the deleted host is the connected one. Its entry in
        // lastSessions is removed with it.
        if (_state.value.hostId == profile.id) disconnect()
        launch { save { s -> s.copy(hosts = s.hosts.filterNot { it.id == profile.id }, lastSessions = s.lastSessions - profile.id) } }
    }

    fun testHost(profile: HostProfile) {
        testJob?.cancel()
        // The counter is captured after the increment, so this test's results are dropped once the
        // editor is closed, reopened or tested again.
        val draft = ++draftGeneration
        _state.update { it.copy(testing = true, notice = null, error = null) }
        testJob = launch { DeckViewModelTestHost(profile, this@DeckViewModel, draft)() }
    }

    /** Trusts the presented SSH host key, saves it and repeats the test or the connect. */
    fun acceptTrust() {
        val trust = _state.value.trust ?: return
        val profile = trust.host.copy(fingerprint = trust.actualFingerprint)
        // The editor takes the new fingerprint only when it is editing the same host.
        _state.update { it.copy(trust = null, editing = it.editing?.takeIf { e -> e.id == profile.id }?.copy(fingerprint = profile.fingerprint) ?: it.editing) }
        launch {
            save { s -> s.copy(hosts = s.hosts.map { if (it.id == profile.id) profile else it }) }
            // The trusted profile is saved before the retry, so the retry and later connects use
            // the accepted fingerprint.
            if (trustIsTest) testHost(profile) else connect(profile)
        }
    }

    /**
     * Progress returns to "未连接" only when no connection exists. A rejected prompt during a live
     * connection keeps its progress.
     */
    fun rejectTrust() = _state.update { it.copy(trust = null, progress = if (it.connected) it.progress else "未连接") }

    // Connection.

    internal suspend fun connectedClient(profile: HostProfile, progress: (String) -> Unit = {}): AgentClient {
        progress("正在连接…")
        if (profile.transport == Transport.REMOTE) {
            // The host's endpoint is the account's server; an expired access token is refreshed first.
            val saved = _state.value.saved.remoteAccounts.find { it.server == profile.endpoint } ?: error("请先登录 Remote 账号")
            // The RemoteApi is closed right after the token check. The connection receives only
            // the fresh account.
            val remote = RemoteConnection(getApplication(), RemoteApi(saved.server).use { freshRemoteAccount(it, saved) }, profile, progress)
            return if (profile.agent == AgentKind.CODEX) CodexClient(profile, remote) else DshClient(profile, remote)
        }
        if (profile.transport == Transport.ROVE_REMOTE) {
            // Refreshed credentials are written back into the saved host.
            val rove = RoveConnection(profile) { creds -> save { s -> s.copy(hosts = s.hosts.map { if (it.id == profile.id) it.copy(rove = creds) else it }) } }
            return if (profile.agent == AgentKind.CODEX) CodexClient(profile, rove = rove) else DshClient(profile, rove = rove)
        }
        // Other transports build the client from the profile alone. The SSH test passes the
        // tunnel's endpoint profile here instead.
        return if (profile.agent == AgentKind.CODEX) CodexClient(profile) else DshClient(profile)
    }

    fun connect(profile: HostProfile) {
        // The old connection is closed first, and g is the new generation that this connect's jobs
        // compare against.
        val g = closeConnection()
        _state.update {
            // Everything from the previous host is cleared before the new connection reports
            // anything, so nothing from the old host shows against the new one.
            it.copy(hostId = profile.id, connected = false, busy = true, progress = "正在连接…", error = null, sessions = emptyList(),
                workspaces = emptyList(), current = null, items = emptyList(), approvals = emptyList(), models = emptyList(), model = null,
                files = emptyList(), fileContents = null, archived = false)
        }
        connectJob = launch {
            connectCoroutine(this, profile, g)
            // Models are loaded only when a client exists and no newer connect or disconnect has
            // happened since.
            client?.takeIf { g == generation }?.let { loadConnectModels(it, g) }
        }
    }

    /** Ends the current connection's jobs and closes its client and tunnel; returns the new generation. */
    private fun closeConnection(): Int {
        // This increment is what stops poll loops, reconnects and pending results of the old
        // connection.
        val g = ++generation
        workspaceEpoch += 1
        listOf(connectJob, eventJob, watchJob, fileJob).forEach { it?.cancel() }
        val oldClient = client
        val oldTunnel = tunnel
        // Clearing these before the close starts makes later action methods see no client and
        // return early.
        client = null
        tunnel = null
        // Replacement ids belong to the old connection's sessions.
        sessionReplacements.clear()
        // Outside viewModelScope, so the last close still runs when close() cancels that scope.
        if (oldClient != null || oldTunnel != null) CoroutineScope(Dispatchers.IO).launch { closeOldConnection(oldClient, oldTunnel) }
        return g
    }

    fun disconnect() {
        closeConnection()
        _state.update {
            it.copy(hostId = "", connected = false, busy = false, progress = "未连接", sessions = emptyList(), workspaces = emptyList(),
                current = null, items = emptyList(), approvals = emptyList(), files = emptyList(), fileContents = null)
        }
    }

    /** Reloads sessions (or archived sessions) and workspaces every few seconds while connected. */
    internal suspend fun poll(client: AgentClient, g: Int) {
        // The loop ends once the generation changes. The second check after the delay stops a
        // reload from starting on a connection closed during the wait. runCatching keeps one
        // failed reload from ending the polling.
        while (g == generation) {
            delay(POLL_MILLIS)
            if (g == generation) runCatching { reload(client, g) }
        }
    }

    /** After a lost link, reconnects the same host unless something newer happened meanwhile. */
    internal suspend fun autoReconnect(event: AgentEvent, g: Int) {
        // Only a Disconnected event of the current generation reconnects.
        if (event !is AgentEvent.Disconnected || g != generation) return
        // Without a current host there is nothing to reconnect.
        val profile = _state.value.host ?: return
        _state.update { it.copy(connected = false, progress = "连接已断开，正在重连…") }
        delay(RECONNECT_MILLIS)
        // connect increments generation, so a disconnect at generation 4 reconnects only if
        // nothing moved it to 5 during the 3-second wait.
        if (g == generation) connect(profile)
    }

    private suspend fun reload(client: AgentClient, g: Int) {
        // The archived flag decides which list the poll and refresh load.
        val sessions = if (_state.value.archived) client.archivedSessions() else client.sessions()
        val workspaces = client.workspaces()
        // Lists fetched for an old connection are dropped.
        if (g == generation) _state.update { it.copy(sessions = sessions, workspaces = workspaces) }
    }

    fun refresh() {
        val c = client ?: return
        // The generation is captured now, so a refresh racing a reconnect cannot apply the old
        // client's lists.
        val g = generation
        launch { DeckViewModelAction(this@DeckViewModel, g) { reload(c, g) }.run() }
    }

    fun showArchived(on: Boolean) {
        _state.update { it.copy(archived = on) }
        refresh()
    }

    internal fun applyEvent(event: AgentEvent) {
        when (event) {
            is AgentEvent.Items -> _state.update { s ->
                if (s.current?.id != event.sessionId) return@update s
                val items = if (event.replace) event.items else {
                    // A LinkedHashMap keeps first-insertion order and overwrites a repeated id in
                    // place. For example, current [a, b] plus event [b', c] gives [a, b', c].
                    val merged = LinkedHashMap<String, ChatItem>()
                    s.items.forEach { merged[it.id] = it }
                    event.items.forEach { merged[it.id] = it }
                    merged.values.toList()
                }
                s.copy(items = items)
            }
            is AgentEvent.Running -> _state.update { s ->
                s.copy(
                    sessions = s.sessions.map { if (it.id == event.sessionId) it.copy(running = event.running) else it },
                    current = s.current?.let { if (it.id == event.sessionId) it.copy(running = event.running) else it },
                )
            }
            is AgentEvent.Terminal -> _state.update { s ->
                val key = "${s.hostId}/${event.sessionId}"
                // Terminals are keyed by host id and session id, which is the same form
                // closeTerminal and createTerminal use through draftKey.
                val list = s.terminals[key].orEmpty()
                // A known id is replaced in place. An unknown terminal is added only while it is
                // active, so a closing notice for a terminal never seen is ignored.
                val next = if (list.any { it.id == event.state.id }) list.map { if (it.id == event.state.id) event.state else it } else if (event.state.active) list + event.state else list
                s.copy(terminals = s.terminals + (key to next))
            }
            is AgentEvent.ApprovalAsked -> _state.update { s -> s.copy(approvals = s.approvals.filterNot { it.id == event.approval.id } + event.approval) }
            is AgentEvent.ApprovalCleared -> _state.update { s -> s.copy(approvals = s.approvals.filterNot { it.id == event.id }) }
            AgentEvent.SessionsChanged -> refresh()
            is AgentEvent.SessionReplaced -> {
                // The mapping is kept until closeConnection clears it.
                sessionReplacements[event.previousId] = event.session.id
                _state.update { s ->
                    s.copy(
                        sessions = listOf(event.session) + s.sessions.filterNot { it.id == event.previousId || it.id == event.session.id },
                        current = if (s.current?.id == event.previousId) event.session else s.current,
                    )
                }
            }
            is AgentEvent.Error -> fail(event.message)
            is AgentEvent.Disconnected -> _state.update { it.copy(connected = false, progress = event.message) }
        }
    }

    // Sessions.

    fun openSession(session: AgentSession) {
        val c = client ?: return
        val g = generation
        // Any earlier session watch and file listing are cancelled before the new session's state
        // is set.
        watchJob?.cancel()
        fileJob?.cancel()
        // Bumping the epoch makes late file results of the previous session drop.
        workspaceEpoch += 1
        _state.update {
            // opening stays true until the watch launched below finishes loading the session.
            it.copy(current = session, items = emptyList(), opening = true, olderAvailable = false, olderLoading = false, model = null,
                files = emptyList(), filePath = "", fileContents = null, filesLoading = false)
        }
        watchJob = launch { openSession(c, session, g) }
    }

    fun closeSession() {
        watchJob?.cancel()
        // Late file and session results for the closed view are discarded through the epoch bump.
        workspaceEpoch += 1
        _state.update { it.copy(current = null, items = emptyList(), opening = false, files = emptyList(), fileContents = null) }
    }

    fun loadOlder() {
        val c = client ?: return
        val sid = _state.value.current?.id ?: return
        // olderLoading marks the request, and the job receives the session id captured here.
        _state.update { it.copy(olderLoading = true) }
        launch { loadOlderJob(c, sid, generation) }
    }

    fun newSession(workspace: AgentWorkspace?, cwd: String) {
        val c = client ?: return
        // busy is set before launch so the UI blocks repeated creation while the job runs.
        _state.update { it.copy(busy = true) }
        launch { newSessionJob(workspace, c, cwd, generation) }
    }

    fun stop() {
        val c = client ?: return
        val sid = _state.value.current?.id ?: return
        launch { DeckViewModelAction(this@DeckViewModel, generation) { stopSession(c, sid) }.run() }
    }

    fun chooseModel(model: AgentModel) {
        val c = client ?: return
        val sid = _state.value.current?.id ?: return
        val g = generation
        // The outer action wraps the model choice with its generation check, and the inner helper
        // receives the same generation.
        launch { DeckViewModelAction(this@DeckViewModel, g) { DeckViewModelChooseModel(this@DeckViewModel, c, sid, model, g).run() }.run() }
    }

    fun rename(session: AgentSession, title: String) {
        val c = client ?: return
        val g = generation
        launch { DeckViewModelAction(this@DeckViewModel, g) { RenameSessionAction(c, session, title, g, this@DeckViewModel)() }.run() }
    }

    fun archive(session: AgentSession, archived: Boolean) {
        val c = client ?: return
        val g = generation
        launch { DeckViewModelAction(this@DeckViewModel, g) { DeckViewModelArchiveSession(this@DeckViewModel, c, session, archived, g).run() }.run() }
    }

    // Composer and approvals.

    fun setDraftText(text: String) = _state.update { it.copy(drafts = it.drafts + (it.draftKey to it.draft.copy(text = text))) }

    fun importAttachments(uris: List<Uri>) {
        // The owner is captured now, so imported files land in the draft that was open when the
        // import began.
        val owner = _state.value.draftKey
        launch { runImportAttachments(generation, owner, uris) }
    }

    fun removeAttachment(attachment: UploadAttachment) {
        // The attachment leaves the draft in state before its removal action runs.
        _state.update { it.copy(drafts = it.drafts + (it.draftKey to it.draft.copy(attachments = it.draft.attachments.filterNot { a -> a.id == attachment.id }))) }
        RemoveAttachmentAction(attachment)()
    }

    fun send() {
        val c = client ?: return
        // One snapshot gives the session, draft and draft key from the same moment.
        val snapshot = _state.value
        val session = snapshot.current ?: return
        val draft = snapshot.draft
        // A blank text with no attachments sends nothing and leaves busy unchanged.
        if (draft.text.isBlank() && draft.attachments.isEmpty()) return
        // uploading is true only when there are attachments to send.
        _state.update { it.copy(busy = true, uploading = draft.attachments.isNotEmpty()) }
        launch {
            sendSubmission(c, session, draft.text, draft.attachments, generation, {
                // The callback marks the open session as running.
                _state.update { it.copy(current = it.current?.copy(running = true)) }
            }, snapshot.draftKey, snapshot)
        }
    }

    fun answer(approval: Approval, allow: Boolean, answers: Map<String, QuestionAnswer> = emptyMap()) {
        val c = client ?: return
        // The approval id stays in answering to show it pending while the answer is sent.
        _state.update { it.copy(answering = it.answering + approval.id) }
        launch { DeckViewModelAnswerSelections(this@DeckViewModel, c, approval, allow, answers, generation).run() }
    }

    // Files.

    fun listFiles(path: String) {
        val c = client ?: return
        val sid = _state.value.current?.id ?: return
        // A newer listing cancels the previous listing or file read, and results are also checked
        // against workspaceEpoch.
        fileJob?.cancel()
        _state.update { it.copy(filePath = path, filesLoading = true, fileContents = null) }
        fileJob = launch { loadFilesJob(c, sid, path, generation, workspaceEpoch) }
    }

    fun openFile(path: String) {
        val c = client ?: return
        val sid = _state.value.current?.id ?: return
        fileJob?.cancel()
        // Unlike listFiles, this keeps any open file contents until the new file is read.
        _state.update { it.copy(filesLoading = true) }
        fileJob = launch { readFile(c, sid, path, generation, workspaceEpoch) }
    }

    fun closeFile() = _state.update { it.copy(fileContents = null) }

    fun export(uri: Uri) {
        // Only an open file can be exported. A failed write shows its message, or a default one.
        val contents = _state.value.fileContents ?: return
        launch { runCatching { writeExportFile(uri, contents) }.onFailure { fail(it.message ?: "无法保存文件") } }
    }

    // Terminals.

    fun createTerminal() {
        val c = client ?: return
        val sid = _state.value.current?.id ?: return
        // The draft key is captured once and passed as both the terminal's key and its owner key.
        val key = _state.value.draftKey
        val g = generation
        _state.update { it.copy(terminalBusy = true) }
        launch { DeckViewModelAction(this@DeckViewModel, g) { createTerminalInto(c, sid, key, g, key) }.run() }
    }

    fun writeTerminal(id: String, text: String, accepted: () -> Unit = {}) {
        val c = client ?: return
        val snapshot = _state.value
        val sid = snapshot.current?.id ?: return
        val g = generation
        _state.update { it.copy(terminalBusy = true) }
        // The writer is built before launch with the snapshot's draft key and the accepted
        // callback.
        val write = DeckViewModelWriteTerminal(id, text, g, this, snapshot.draftKey, accepted)
        launch { sessionAction(c, sid, snapshot, g, workspaceEpoch) { client, session, key -> write.invoke(client, session, key) } }
    }

    fun closeTerminal(id: String) {
        val c = client ?: return
        val snapshot = _state.value
        val sid = snapshot.current?.id ?: return
        launch {
            sessionAction(c, sid, snapshot, generation, workspaceEpoch, DeckViewModelCloseTerminal(id)::invoke)
            // The terminal leaves the local list after sessionAction returns. If it throws, this
            // step does not run.
            _state.update { s -> s.copy(terminals = s.terminals + (snapshot.draftKey to s.terminals[snapshot.draftKey].orEmpty().filterNot { it.id == id })) }
        }
    }

    // Settings.

    fun setTheme(theme: String) { launch { save { it.copy(theme = theme) } } }
    /**
     * Each setting is written to the store through save.
     */
    fun setAutoConnect(on: Boolean) { launch { save { it.copy(autoConnect = on) } } }

    // Remote and Rove Remote.

    /** Selects the Remote server; its providers and hosts are loaded anew. */
    fun setRemoteServer(raw: String) {
        // An address that fails to normalise shows its error and leaves the server unchanged.
        val server = runCatching { RemoteApi.normalize(raw) }.getOrElse { fail(it.message ?: "Remote 服务地址无效"); return }
        // Bumping the epoch drops pending work for the previous server, and its providers, hosts
        // and prompts are cleared.
        remoteEpoch += 1
        _state.update { it.copy(remoteServer = server, remoteProviders = emptyList(), remoteHosts = emptyList(), remoteLogin = null, remoteTrust = null, remoteBusy = false) }
    }

    fun setRemoteAgent(agent: AgentKind) = _state.update { it.copy(remoteAgent = agent) }

    fun loadRemoteProviders() = remoteJob { api ->
        val providers = api.providers()
        _state.update { it.copy(remoteProviders = providers) }
    }

    /** Browser (QR) login: remoteLogin shows the sign-in link until the login completes, is cancelled or expires. */
    fun remoteBrowserLogin(provider: RemoteProvider) {
        // The epoch captured here lets a cancel or a newer login make this browser login stop
        // showing results.
        val epoch = ++remoteEpoch
        remoteJob(epoch) { api -> RemoteBrowserLoginAction(provider, this)(api, epoch) }
    }

    fun remoteEmailLogin(email: String, password: String) {
        val epoch = ++remoteEpoch
        remoteJob(epoch) { api -> saveRemoteLogin(api, api.login(email, password), epoch) }
    }

    fun cancelRemoteLogin() {
        remoteEpoch += 1
        _state.update { it.copy(remoteLogin = null, remoteBusy = false) }
    }

    /** Registers this device with the login [code] and keeps the account (one per server), then lists its hosts. */
    internal suspend fun saveRemoteLogin(api: RemoteApi, code: String, epoch: Int) {
        val account = api.register(code)
        // A login cancelled or superseded during registration saves nothing.
        if (epoch != remoteEpoch) return
        // Only one account is kept per server, so a new login replaces the old one for that
        // server.
        save { s -> s.copy(remoteAccounts = s.remoteAccounts.filterNot { it.server == account.server } + account) }
        _state.update { it.copy(remoteLogin = null) }
        val hosts = api.hosts(account)
        // The host list is shown only if no newer remote action began while it loaded.
        if (epoch == remoteEpoch) _state.update { it.copy(remoteHosts = hosts) }
    }

    fun loadRemoteHosts() {
        val account = _state.value.remoteAccount ?: return
        remoteJob { api ->
            val hosts = api.hosts(freshRemoteAccount(api, account))
            _state.update { it.copy(remoteHosts = hosts) }
        }
    }

    /** The account with a usable access token: an expiring one is refreshed and the new pair saved. */
    internal suspend fun freshRemoteAccount(api: RemoteApi, account: RemoteAccount): RemoteAccount {
        // A token is reused only while more than 30 seconds remain. For example, with
        // accessExpires = 100000, now = 69999 keeps it, but now = 70000 refreshes.
        if (System.currentTimeMillis() < account.accessExpires - 30_000) return account
        val fresh = api.refresh(account)
        // The refreshed pair replaces the saved account with the same server and device id.
        save { s -> s.copy(remoteAccounts = s.remoteAccounts.map { if (it.server == fresh.server && it.deviceId == fresh.deviceId) fresh else it }) }
        return fresh
    }

    /** Fetches the host's identity key and asks the user to confirm it (remoteTrust). */
    fun checkRemoteHost(host: RemoteHost) {
        val account = _state.value.remoteAccount ?: return
        remoteJob { api ->
            val checked = api.host(freshRemoteAccount(api, account), host.id)
            _state.update { it.copy(remoteTrust = checked) }
        }
    }

    /** Saves the confirmed host as a Remote host with the chosen agent, replacing the one saved for the same device. */
    fun acceptRemoteTrust() {
        val s = _state.value
        val host = s.remoteTrust ?: return
        val account = s.remoteAccount ?: return
        // An existing Remote host for the same server and remote host id is reused, keeping its id
        // and other fields.
        val old = s.saved.hosts.find { it.transport == Transport.REMOTE && it.endpoint == account.server && it.remoteHostId == host.id }
        val profile = (old ?: HostProfile(name = host.name)).copy(agent = s.remoteAgent, transport = Transport.REMOTE, endpoint = account.server,
            remoteHostId = host.id, remoteIdentity = host.identity)
        _state.update { it.copy(remoteTrust = null) }
        // A new host is appended. Otherwise the entry with the reused id is replaced.
        launch { save { saved -> saved.copy(hosts = if (old == null) saved.hosts + profile else saved.hosts.map { if (it.id == profile.id) profile else it }) } }
    }

    fun rejectRemoteTrust() = _state.update { it.copy(remoteTrust = null) }

    /** Revokes this device and forgets the account; it is forgotten even when the revoke fails. */
    fun signOutRemote() {
        val account = _state.value.remoteAccount ?: return
        val epoch = ++remoteEpoch
        remoteJob(epoch) { api ->
            try {
                api.revoke(freshRemoteAccount(api, account))
            } finally {
                // This runs in finally, so the account is removed even when the revoke throws.
                // remoteJob then shows the error.
                save { s -> s.copy(remoteAccounts = s.remoteAccounts.filterNot { it.server == account.server && it.deviceId == account.deviceId }) }
                _state.update { it.copy(remoteHosts = emptyList(), remoteTrust = null) }
            }
        }
    }

    /** Runs [block] against the selected Remote server with remoteBusy on; results of a superseded epoch are not shown. */
    private fun remoteJob(epoch: Int = remoteEpoch, block: suspend (RemoteApi) -> Unit) {
        // The server is read at call time, so a later server change does not redirect this job.
        val server = _state.value.remoteServer
        _state.update { it.copy(remoteBusy = true, error = null) }
        launch {
            try {
                RemoteApi(server).use { block(it) }
            } catch (error: Exception) {
                // Cancellation is not shown, and neither is an error from an older epoch.
                if (error !is CancellationException && epoch == remoteEpoch) fail(error.message ?: "Remote 请求失败")
            } finally {
                // Only the current epoch clears remoteBusy, so a newer job's busy flag is left
                // alone.
                if (epoch == remoteEpoch) _state.update { it.copy(remoteBusy = false) }
            }
        }
    }

    /** Pairs with the Mac of the invitation; the approved host is saved as a Rove Remote host and connected. */
    fun pairRove(raw: String, agent: AgentKind) {
        // An invalid invitation fails before any pairing starts.
        val invitation = runCatching { RoveInvitation.parse(raw) }.getOrElse { fail(it.message ?: "邀请无效"); return }
        // A second pairing cancels the first.
        roveJob?.cancel()
        _state.update { it.copy(rovePairing = true, rovePhoneFingerprint = "", error = null) }
        roveJob = launch {
            try {
                val credentials = pairRove(invitation).first
                val host = HostProfile(name = invitation.name, agent = agent, transport = Transport.ROVE_REMOTE, endpoint = invitation.server,
                    remoteHostId = invitation.hostId, remoteIdentity = invitation.identity, rove = credentials)
                // Any saved Rove host with the same remote host id is replaced by the new one.
                save { s -> s.copy(hosts = s.hosts.filterNot { it.transport == Transport.ROVE_REMOTE && it.remoteHostId == host.remoteHostId } + host) }
                connect(host)
            } catch (error: Exception) {
                if (error !is CancellationException) fail(error.message ?: "配对失败")
            } finally {
                // This runs in finally, so the pairing flag clears after success, failure or
                // cancel.
                _state.update { it.copy(rovePairing = false) }
            }
        }
    }

    fun cancelRovePair() {
        roveJob?.cancel()
        _state.update { it.copy(rovePairing = false) }
    }

    /** Removes the paired host with its credentials, disconnecting it first when it is connected. */
    fun forgetRove(host: HostProfile) = deleteHost(host)

    /** Ends every job and closes the connection; called when the last holder releases the model. */
    fun close() {
        // closeConnection starts its close outside viewModelScope, so cancelling that scope
        // afterwards does not stop it.
        closeConnection()
        updates.close()
        viewModelScope.cancel()
    }

    private companion object {
        /**
         * Sessions are polled every 15 seconds, and a lost link waits 3 seconds before
         * reconnecting.
         */
        const val POLL_MILLIS = 15_000L
        const val RECONNECT_MILLIS = 3_000L
    }
}
