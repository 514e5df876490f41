package com.alteria.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alteria.app.data.HostProfile
import com.alteria.app.data.SavedState
import com.alteria.app.data.SavedStore
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SshStandIn

/** Job 5: a DSH host over SSH, against a real SSH server on loopback whose bootstrap starts the DSH stand-in. */
@RunWith(RobolectricTestRunner::class)
class SshJobTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun job5UnknownHostKeyIsTrustedThenTheBootstrappedAgentIsReachedThroughTheTunnel() {
        val dir = Files.createTempDirectory("ssh").toFile().canonicalFile
        val work = File(dir, "work").apply { mkdirs() }
        val ssh = SshStandIn(File(dir, "home"), "dev", password = "pw").start()
        val dsh = SshStandIn.launcher(File(dir, "bin"), "dsh", "stubs.DshStandInKt")
        val host = HostProfile(name = "ssh", sshHost = "127.0.0.1", sshPort = ssh.port, username = "dev", password = "pw", command = dsh.path, cwd = work.path)
        runBlocking { SavedStore(File(app.filesDir, "saved.json")).write(SavedState(hosts = listOf(host))) }
        val model = DeckRuntime.acquire(app)
        fun await(predicate: (DeckState) -> Boolean) = runBlocking { withTimeoutOrNull(90_000) { model.state.first(predicate) } }
            ?: model.state.value.let { throw AssertionError("timed out: ${it.progress} / ${it.error}") }
        try {
            await { it.loaded }
            model.connect(host)
            assertEquals(ssh.fingerprint, await { it.trust != null }.trust!!.actualFingerprint)
            model.acceptTrust()
            val connected = await { it.connected }
            assertEquals("SSH · 已加密连接", connected.progress)
            assertEquals(ssh.fingerprint, connected.saved.hosts.single().fingerprint)
            assertEquals(listOf(work.path), connected.workspaces.flatMap { it.paths })
            model.newSession(null, work.path)
            await { s -> s.sessions.any { it.cwd == work.path } }
        } finally {
            DeckRuntime.release()
            ssh.close()
            dir.deleteRecursively()
        }
    }
}
