/*
 * Wire helpers for time-ordered ids, strict base64url coding, X25519 public key derivation through
 * the Noise library, and a short readable key fingerprint.
 */
package com.alteria.app.remote

import com.southernstorm.noise.protocol.Noise
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

// Time-ordered UUID: 48-bit millisecond timestamp, version 7, random remainder
fun wireId(): String {
    val bytes = ByteArray(16).also(SecureRandom()::nextBytes)
    val ms = System.currentTimeMillis()
    // Writes the timestamp big-endian: shifts from 40 down to 0 put the top byte of the 48-bit
    // millisecond value in byte 0.
    repeat(6) { bytes[it] = (ms ushr (40 - it * 8)).toByte() }
    bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x70).toByte()
    bytes[8] = ((bytes[8].toInt() and 0x3F) or 0x80).toByte()
    val b = ByteBuffer.wrap(bytes)
    return UUID(b.long, b.long).toString()
}

fun b64u(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

fun unb64u(s: String): ByteArray {
    require(s.matches(Regex("[A-Za-z0-9_-]*"))) { "Base64URL 数据格式不正确" }
    val decoded = Base64.getUrlDecoder().decode(s)
    // The input must survive a round trip, so encodings with stray trailing bits are rejected. For
    // example, AB decodes to one zero byte, which re-encodes as AA.
    require(b64u(decoded) == s) { "Base64URL 编码不规范" }
    return decoded
}

fun publicKey(privateKey: ByteArray): ByteArray {
    require(privateKey.size == 32)
    val key = Noise.createDH("25519")
    // Calling destroy in finally wipes the private key from the DH object even if the derivation
    // throws.
    return try { key.setPrivateKey(privateKey, 0); ByteArray(32).also { key.getPublicKey(it, 0) } } finally { key.destroy() }
}

/**
 * Takes the first 6 digest bytes as 12 hex digits, printed as three space-separated groups of
 * four.
 */
fun identityFingerprint(key: String): String =
    MessageDigest.getInstance("SHA-256").digest(unb64u(key)).take(6)
        .joinToString("") { "%02X".format(it) }
        .chunked(4)
        .joinToString(" ")
