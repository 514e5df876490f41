// Stand-in for the SSH server of the computer the app logs into (protocol/SshTunnel.kt): a real SSH
// server (Apache MINA SSHD) on 127.0.0.1 with password and public-key login for one user, a host key
// generated at start (the app must trust its fingerprint first), exec channels that run the command
// under a real /bin/sh with HOME set to [home] (so the bootstrap's ~/.agent-deck lives there), and
// local port forwarding. Closing it stops the agents its bootstrap runs started (their pid files).
package stubs

import java.io.Closeable
import java.io.File
import java.security.KeyPairGenerator
import java.security.PublicKey
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.shell.ProcessShellFactory

class SshStandIn(val home: File, private val user: String, private val password: String = "", private val userKey: PublicKey? = null) : Closeable {
    private val hostKey = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val server = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        port = 0
        keyPairProvider = KeyPairProvider.wrap(hostKey)
        passwordAuthenticator = PasswordAuthenticator { u, p, _ -> u == user && password.isNotEmpty() && p == password }
        publickeyAuthenticator = PublickeyAuthenticator { u, k, _ -> u == user && userKey != null && KeyUtils.compareKeys(k, userKey) }
        commandFactory = CommandFactory { channel, command ->
            ProcessShellFactory(command, "/usr/bin/env", "HOME=${home.path}", "/bin/sh", "-c", command).createShell(channel)
        }
        forwardingFilter = AcceptAllForwardingFilter.INSTANCE
    }
    val port get() = server.port
    /** The host key's fingerprint as OpenSSH prints it ("SHA256:…"). */
    val fingerprint: String = KeyUtils.getFingerPrint(hostKey.public)

    fun start() = apply { home.mkdirs(); server.start() }

    override fun close() {
        File(home, ".agent-deck").listFiles().orEmpty().mapNotNull { File(it, "pid").takeIf(File::isFile)?.readText()?.trim()?.toLongOrNull() }
            .forEach { pid -> ProcessHandle.of(pid).ifPresent { it.destroy() } }
        server.stop(true)
    }

    companion object {
        /** Writes an executable [dir]/[name] that runs [mainClass] of the test class path in a new JVM with the script's arguments. */
        fun launcher(dir: File, name: String, mainClass: String): File = File(dir.apply { mkdirs() }, name).apply {
            val java = File(System.getProperty("java.home"), "bin/java").path
            writeText("#!/bin/sh\nexec '$java' -cp '${System.getProperty("java.class.path")}' $mainClass \"$@\"\n")
            setExecutable(true)
        }
    }
}
