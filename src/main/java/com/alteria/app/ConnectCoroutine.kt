/*
 * Runs one connection attempt for a host profile. It may first open an SSH tunnel, then builds an
 * agent client, starts collecting its events and fetches sessions and workspaces. It then
 * publishes the result to the view model state and saves the host selection. Every state write
 * checks the generation number, so an attempt overtaken by a newer one changes nothing. Whatever
 * this attempt opened is closed in the finally block, unless ownership has already passed to the
 * view model.
 */
package com.alteria.app

import com.alteria.app.data.AgentEvent
import com.alteria.app.data.AgentKind
import com.alteria.app.data.HostProfile
import com.alteria.app.data.Transport
import com.alteria.app.protocol.AgentClient
import com.alteria.app.protocol.CodexClient
import com.alteria.app.protocol.DshClient
import com.alteria.app.protocol.HostTrustRequired
import com.alteria.app.protocol.SshTunnel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Connects the selected host, subscribes to its events, and restores the last session. */
internal suspend fun DeckViewModel.connectCoroutine(scope: CoroutineScope, profile: HostProfile, generation: Int) {
    // These hold whatever this attempt has opened; anything still set here when the function exits
    // is closed in the finally block.
    var created: AgentClient? = null
    var createdTunnel: SshTunnel? = null
    try {
        var endpoint = profile
        var tunnel: SshTunnel? = null
        if (profile.transport == Transport.SSH) {
            tunnel = SshTunnel(profile) { progress ->
                if (generation == this.generation) _state.update { it.copy(progress = progress) }
            }
            createdTunnel = tunnel
            endpoint = tunnel.connect()
        }
        // Opening the tunnel can take long, so stop here if the scope was cancelled in the
        // meantime.
        scope.ensureActive()
        // Codex over SSH runs through tunnel.officialCli() instead of a client built for the
        // forwarded endpoint.
        val client: AgentClient = if (profile.agent == AgentKind.CODEX && tunnel != null) {
            CodexClient(
                profile = endpoint,
                execution = tunnel.officialCli(),
            )
        } else {
            connectedClient(endpoint) { progress ->
                if (generation == this.generation) _state.update { it.copy(progress = progress) }
            }
        }
        created = client
        eventJob = scope.launch {
            client.events.collect { event ->
                if (generation != this@connectCoroutine.generation) return@collect
                applyEvent(event)
                // A Disconnected event reaches autoReconnect only from the client the view model
                // currently holds. Until this client is stored below, its own disconnects do not
                // trigger a reconnect, and neither do those from a replaced client.
                if (event is AgentEvent.Disconnected && client !== this@connectCoroutine.client) return@collect
                autoReconnect(event, generation)
            }
        }
        client.connect()
        val sessions = client.sessions()
        val workspaces = client.workspaces()
        scope.ensureActive()
        // A newer attempt has started, so return while created is still set, which lets the
        // finally block close this client and tunnel.
        if (generation != this.generation) return
        this.client = client
        this.tunnel = tunnel
        _state.update {
            val progress = when (profile.transport) {
                Transport.SSH -> "SSH · 已加密连接"
                Transport.REMOTE -> it.progress
                else -> "已连接"
            }
            it.copy(connected = true, busy = false, progress = progress, sessions = sessions, workspaces = workspaces, capabilities = client.capabilities)
        }
        save { current ->
            val hosts = if (client is DshClient && profile.transport == Transport.DIRECT) {
                current.hosts.map { hostProfile ->
                    if (hostProfile.id == profile.id) hostProfile.copy(cookie = client.cookie) else hostProfile
                }
            } else current.hosts
            current.copy(hosts = hosts, selectedId = profile.id)
        }
        scope.ensureActive()
        scope.launch { poll(client, generation) }
        // The view model now owns the client and tunnel, so they must not be closed below.
        created = null
        createdTunnel = null
        // Reopen the session that was last open for this host.
        val restoredId = _state.value.saved.lastSessions[profile.id]
        // If the remembered session is not in the fetched list, nothing is opened.
        if (restoredId != null) sessions.firstOrNull { it.id == restoredId }?.let { openSession(it) }
    } catch (error: HostTrustRequired) {
        if (generation == this.generation) {
            trustIsTest = false
            _state.update { it.copy(busy = false, trust = error, progress = "等待确认主机指纹") }
        }
    } catch (error: CancellationException) {
        // Cancellation is not a connection failure.
        throw error
    } catch (error: Exception) {
        // Failures from an attempt that has been overtaken are dropped without any message.
        if (generation == this.generation) {
            _state.update { it.copy(connected = false, busy = false, progress = "连接失败") }
            fail(error.message ?: "连接失败")
        }
    } finally {
        // NonCancellable lets the close finish even after cancellation, and the close runs on the
        // IO dispatcher.
        withContext(NonCancellable + Dispatchers.IO) {
            closeOldConnection(created, createdTunnel)
        }
    }
}
