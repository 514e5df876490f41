/*
 * Holds the app's whole screen state as one immutable value: stored settings, connection and
 * progress flags, session and chat lists, file and terminal views, remote-relay login data and
 * per-session drafts. The getters at the end are computed from these fields on each read, so a
 * state replaced with copy keeps them consistent.
 */
package com.alteria.app

import com.alteria.app.data.AgentKind
import com.alteria.app.data.AgentModel
import com.alteria.app.data.AgentSession
import com.alteria.app.data.AgentWorkspace
import com.alteria.app.data.Approval
import com.alteria.app.data.ChatItem
import com.alteria.app.data.ClientCapabilities
import com.alteria.app.data.FileContents
import com.alteria.app.data.HostProfile
import com.alteria.app.data.RemoteAccount
import com.alteria.app.data.RemoteHost
import com.alteria.app.data.RemoteLogin
import com.alteria.app.data.RemoteProvider
import com.alteria.app.data.SavedState
import com.alteria.app.data.SessionDraft
import com.alteria.app.data.TerminalState
import com.alteria.app.data.WorkspaceFile
import com.alteria.app.protocol.HostTrustRequired

/**
 * Every field has a default, so DeckState() is an empty, disconnected starting state, and because
 * all fields are val, any change means building a new instance.
 */
data class DeckState(
    val saved: SavedState = SavedState(),
    val loaded: Boolean = false,
    val hostId: String = "",
    val connected: Boolean = false,
    val busy: Boolean = false,
    val progress: String = "未连接",
    val sessions: List<AgentSession> = emptyList(),
    val workspaces: List<AgentWorkspace> = emptyList(),
    val current: AgentSession? = null,
    val items: List<ChatItem> = emptyList(),
    val approvals: List<Approval> = emptyList(),
    val models: List<AgentModel> = emptyList(),
    val model: AgentModel? = null,
    val error: String? = null,
    val notice: String? = null,
    val editing: HostProfile? = null,
    val trust: HostTrustRequired? = null,
    val testing: Boolean = false,
    val demo: Boolean = false,
    val sending: Boolean = false,
    val uploading: Boolean = false,
    val opening: Boolean = false,
    val answering: Set<String> = emptySet(),
    val capabilities: ClientCapabilities = ClientCapabilities(),
    val drafts: Map<String, SessionDraft> = emptyMap(),
    val files: List<WorkspaceFile> = emptyList(),
    val filePath: String = "",
    val fileContents: FileContents? = null,
    val filesLoading: Boolean = false,
    val terminals: Map<String, List<TerminalState>> = emptyMap(),
    val terminalBusy: Boolean = false,
    val olderAvailable: Boolean = false,
    val olderLoading: Boolean = false,
    val archived: Boolean = false,
    val remoteServer: String = "https://relay.example",
    val remoteProviders: List<RemoteProvider> = emptyList(),
    val remoteHosts: List<RemoteHost> = emptyList(),
    val remoteBusy: Boolean = false,
    val remoteLogin: RemoteLogin? = null,
    val remoteTrust: RemoteHost? = null,
    val remoteAgent: AgentKind = AgentKind.DSH,
    val rovePairing: Boolean = false,
    val rovePhoneFingerprint: String = "",
) {
    // Keys drafts and terminals by host and session together; with hostId "h1" and no current
    // session the key is "h1/", so that draft stays apart from each session's own.
    val draftKey: String get() = "$hostId/${current?.id.orEmpty()}"
    // Falls back to a fresh SessionDraft when none is stored under the key, without writing it
    // into drafts.
    val draft: SessionDraft get() = drafts[draftKey] ?: SessionDraft()
    // Yields an empty list when no terminals are stored for the current key.
    val currentTerminals: List<TerminalState> get() = terminals[draftKey].orEmpty()
    // Takes the first saved account whose server equals remoteServer, so later duplicates are
    // ignored, and gives null when none match.
    val remoteAccount: RemoteAccount? get() = saved.remoteAccounts.find { it.server == remoteServer }
    // Looks the profile up by id in the saved hosts, giving null when hostId matches none of them.
    val host: HostProfile? get() = saved.hosts.find { it.id == hostId }
}
