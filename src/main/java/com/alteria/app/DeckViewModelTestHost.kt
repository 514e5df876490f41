/*
 * Tests a host profile by optionally opening an SSH tunnel, connecting an agent client and
 * counting its sessions, then reporting the result into the model's state. Each state write first
 * checks draft against model.draftGeneration, so a superseded test changes nothing. Cleanup always
 * runs in finally.
 */
package com.alteria.app

import com.alteria.app.data.HostProfile
import com.alteria.app.data.Transport
import com.alteria.app.protocol.AgentClient
import com.alteria.app.protocol.HostTrustRequired
import com.alteria.app.protocol.SshTunnel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class DeckViewModelTestHost(
    private val profile: HostProfile,
    private val model: DeckViewModel,
    private val draft: Int,
) {
    suspend operator fun invoke() {
        // Both are recorded as soon as they exist, so finally can close whatever was opened;
        // either may still be null.
        var ssh: SshTunnel? = null
        var c: AgentClient? = null
        try {
            // For SSH, the tunnel's connect() result becomes the endpoint; otherwise the profile
            // is used directly.
            val endpoint = if (profile.transport == Transport.SSH) {
                SshTunnel(profile) { message ->
                    if (draft == model.draftGeneration) model._state.update { it.copy(notice = message) }
                }.also { ssh = it }.connect()
            } else profile
            val client = model.connectedClient(endpoint).also { c = it }
            client.connect()
            val count = client.sessions().size
            if (draft == model.draftGeneration) model._state.update {
                it.copy(
                    notice = "连接成功 · 找到 $count 个会话。远端服务会继续运行。",
                )
            }
        } catch (error: HostTrustRequired) {
            // A host-trust prompt is not reported as a failure; the error is stored as trust
            // instead.
            if (draft == model.draftGeneration) {
                model.trustIsTest = true
                model._state.update { it.copy(notice = null, trust = error) }
            }
        } catch (error: CancellationException) {
            // Rethrown so the generic handler below does not report cancellation as a failure.
            throw error
        } catch (error: Exception) {
            if (draft == model.draftGeneration) model.fail(error.message ?: "测试失败")
        } finally {
            // Release the client and tunnel even when the test was cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                closeTestHost(c, ssh)
            }
            // Cleared only after cleanup finishes.
            if (draft == model.draftGeneration) model._state.update { it.copy(testing = false) }
        }
    }

}
