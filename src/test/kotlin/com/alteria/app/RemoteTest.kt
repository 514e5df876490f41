/*
 * Drives the Remote account flow. The model signs in on a RemoteStandIn account server built on
 * the DSH server's login URL, checks and accepts the listed host's identity, then connects to that
 * host through the relay. The fixtures are created for each test instance; After releases the
 * runtime, closes both servers and deletes the temporary folder. signIn and trust are chained, so
 * a test starts from an account that has one saved Remote host profile.
 */
package com.alteria.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alteria.app.data.HostProfile
import com.alteria.app.data.RemoteHost
import com.alteria.app.data.Transport
import com.alteria.app.remote.b64u
import com.alteria.app.remote.publicKey
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DshStandIn
import stubs.RemoteStandIn

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val folder = Files.createTempDirectory("remote").toFile()
    private val dsh = DshStandIn(listOf(folder))
    private val remote = RemoteStandIn(dsh.loginUrl)
    private val model = DeckRuntime.acquire(ApplicationProvider.getApplicationContext<Application>())

    @After fun release() { DeckRuntime.release(); remote.close(); dsh.close(); folder.deleteRecursively() }

    /**
     * The timeout is a parameter so the fallback test can wait longer than the 15 second direct
     * attempt.
     */
    private fun await(millis: Long = 20_000, predicate: (DeckState) -> Boolean): DeckState = runBlocking { withTimeout(millis) { model.state.first(predicate) } }

    /** E-mail login on the stand-in's server: the device is registered and the account's host listed. */
    private fun signIn(): RemoteHost {
        await { it.loaded }
        model.setRemoteServer(remote.url)
        model.remoteEmailLogin("me@example.com", "secret")
        // single fails the test unless the account lists exactly one host.
        return await { it.remoteAccount != null && it.remoteHosts.isNotEmpty() }.remoteHosts.single()
    }

    /** The host's identity is checked and accepted: a Remote host profile is saved for it. */
    private fun trust(host: RemoteHost): HostProfile {
        model.checkRemoteHost(host)
        val trusted = await { it.remoteTrust != null }.remoteTrust!!
        // Accepting saves a profile whose transport, remote host id and identity come from the
        // checked host; the next line compares all three.
        model.acceptRemoteTrust()
        val profile = await { it.saved.hosts.isNotEmpty() }.saved.hosts.single()
        assertEquals(listOf(Transport.REMOTE, host.id, trusted.identity), listOf(profile.transport, profile.remoteHostId, profile.remoteIdentity))
        return profile
    }

    @Test
    fun signInTrustConnectThroughRelayAndSignOut() {
        val session = dsh.createSession(folder.path)
        model.setRemoteServer(remote.url)
        model.loadRemoteProviders()
        assertEquals("浏览器登录", await { it.remoteProviders.isNotEmpty() }.remoteProviders.single().name)
        val host = signIn()
        // An expired access token is refreshed (and the new pair saved) before the hosts are listed.
        val old = model.state.value.remoteAccount!!
        // An accessExpires of 0 makes the stored token count as expired. A different access token
        // after listing shows that a refresh took place.
        runBlocking { model.save { s -> s.copy(remoteAccounts = s.remoteAccounts.map { it.copy(accessExpires = 0) }) } }
        model.loadRemoteHosts()
        assertNotEquals(old.accessToken, await { it.remoteAccount!!.accessExpires > 0 && !it.remoteBusy }.remoteAccount!!.accessToken)
        model.connect(trust(host))
        val connected = await { it.connected || it.error != null }
        // One list compares three values at once: no error, the relay progress text, and the one
        // created session.
        assertEquals(listOf(null, "Relay · 已加密连接", listOf(session)), listOf(connected.error, connected.progress, connected.sessions.map { it.id }))
        model.signOutRemote()
        // Signing out removes every saved account and must raise no error.
        assertEquals(null, await { it.saved.remoteAccounts.isEmpty() && !it.remoteBusy }.error)
    }

    @Test
    fun directPathTimingOutFallsBackToRelay() {
        val profile = trust(signIn())
        // The first attempt's connect.request is never answered: its 15 s wait runs out.
        remote.unansweredConnects = 1
        // With one connect left unanswered, the direct attempt times out after 15 s. The 40 s wait
        // leaves room for that timeout plus the relay connection.
        model.connect(profile)
        val connected = await(40_000) { it.connected || it.error != null }
        assertEquals(null to "Relay · 已加密连接", connected.error to connected.progress)
    }

    @Test
    fun hostWhoseIdentityChangedIsRefused() {
        val host = signIn()
        // The profile names the real host id but carries an identity built from a fixed key, so it
        // differs from the host's. Connecting fails with the identity error and the state stays
        // disconnected.
        val stale = HostProfile(transport = Transport.REMOTE, endpoint = model.state.value.remoteServer, remoteHostId = host.id, remoteIdentity = b64u(publicKey(ByteArray(32) { 7 })))
        model.connect(stale)
        val state = await { it.error != null }
        assertEquals("Remote 主机身份已变化，请重新确认指纹", state.error)
        assertFalse(state.connected)
    }
}
