/*
 * Runs one Noise_IK handshake against a pinned peer static key, then encrypts and decrypts
 * transport messages with the resulting cipher pair. The prologue binds domain, connection, host
 * and client, so both sides must pass the same values. Handshake messages are written or read as
 * the handshake state requires. Once it reaches SPLIT, finish checks the peer key and enables
 * encrypt and decrypt, and any exception inside these steps closes the channel.
 */
package com.alteria.app.remote

import com.southernstorm.noise.protocol.CipherStatePair
import com.southernstorm.noise.protocol.HandshakeState
import java.security.MessageDigest

/** One-session Noise_IK channel; the local private key is wiped on close. */
class NoiseChannel(
    private val local: ByteArray,
    private val peer: ByteArray,
    connection: String,
    host: String,
    client: String,
    responder: Boolean = false,
    ephemeral: ByteArray? = null,
    domain: String = "DSH-REMOTE",
) : AutoCloseable {
    private val handshake = HandshakeState("Noise_IK_25519_ChaChaPoly_SHA256", if (responder) HandshakeState.RESPONDER else HandshakeState.INITIATOR)
    private var ciphers: CipherStatePair? = null
    private var closed = false
    var sending = 0L; private set
    var receiving = 0L; private set
    val ready get() = ciphers != null && !closed

    init {
        require(local.size == 32 && peer.size == 32)
        // Each identifier must be non-blank and contain no NUL character.
        require(listOf(connection, host, client).all { it.isNotBlank() && '\u0000' !in it })
        require(domain in setOf("DSH-REMOTE", "ROVE-REMOTE"))
        val prologue = "$domain$connection$host$client".toByteArray()
        handshake.localKeyPair.setPrivateKey(local, 0); handshake.remotePublicKey.setPublicKey(peer, 0)
        handshake.setPrologue(prologue, 0, prologue.size)
        // A supplied ephemeral key replaces the generated one.
        ephemeral?.let { handshake.fixedEphemeralKey.setPrivateKey(it, 0) }
        handshake.start()
    }

    @Synchronized fun writeHandshake(payload: ByteArray = ByteArray(0)): ByteArray {
        check(!closed && handshake.action == HandshakeState.WRITE_MESSAGE)
        return guarded {
            val out = ByteArray(65_535); val n = handshake.writeMessage(out, 0, payload, 0, payload.size); finish()
            out.copyOf(n)
        }
    }

    @Synchronized fun readHandshake(message: ByteArray): ByteArray {
        check(!closed && handshake.action == HandshakeState.READ_MESSAGE)
        return guarded {
            require(message.size <= 65_535)
            val out = ByteArray(65_535)
            val n = handshake.readMessage(message, 0, message.size, out, 0); finish()
            out.copyOf(n)
        }
    }

    private fun finish() {
        if (handshake.action != HandshakeState.SPLIT) return
        val actual = ByteArray(32).also { handshake.remotePublicKey.getPublicKey(it, 0) }
        // Constant-time check that the key authenticated in the handshake is the saved peer key.
        require(MessageDigest.isEqual(actual, peer)) { "主机身份与保存指纹不符" }
        ciphers = handshake.split()
    }

    @Synchronized fun encrypt(data: ByteArray): ByteArray = guarded {
        // A 65519-byte limit plus the 16-byte tag keeps each ciphertext within 65535 bytes, and
        // sending is capped at 2^53 messages.
        check(ready); require(data.size <= 65_519 && sending < (1L shl 53)); val out = ByteArray(data.size + 16)
        val n = checkNotNull(ciphers).sender.encryptWithAd(null, data, 0, out, 0, data.size); sending++; out.copyOf(n)
    }

    @Synchronized fun decrypt(data: ByteArray, counter: Long? = null): ByteArray = guarded {
        check(ready)
        // When a counter is given, it must equal the number of messages decrypted so far, which
        // enforces ordering.
        require(data.size in 16..65_535 && (counter == null || counter == receiving)) { "" }
        val out = ByteArray(data.size)
        val n = checkNotNull(ciphers).receiver.decryptWithAd(null, data, 0, out, 0, data.size); receiving++; out.copyOf(n)
    }

    /**
     * Closes on any exception, so a failed channel cannot be used again.
     */
    private inline fun <T> guarded(block: () -> T): T = try { block() } catch (e: Exception) { close(); throw e }

    override fun close() {
        if (!closed) {
            // Zeroes the caller's own local array, since the constructor keeps the reference
            // rather than a copy.
            closed = true; handshake.destroy(); ciphers?.destroy(); local.fill(0)
        }
    }
}
