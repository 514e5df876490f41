/*
 * Wraps a JSON-over-HTTP pairing server: every request goes through call, which caps the response
 * size, parses it and turns non-success statuses into exceptions. pair claims an invitation with a
 * fresh 32-byte key, then polls until the host approves and matches the invitation. refresh
 * exchanges the stored refresh token for new credentials. Both paths build credentials through
 * credentials, which validates the response first.
 */
package com.alteria.app.remote

import com.alteria.app.data.RoveCredentials
import com.alteria.app.data.l
import com.alteria.app.data.obj
import com.alteria.app.data.str
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class RoveApi(server: String) : AutoCloseable {
    /**
     * Redirects are disabled, so a 3xx reply is returned as-is, counts as unsuccessful and is
     * thrown by call.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    val server: String = normalize(server)

    suspend fun call(path: String, token: String = "", body: JsonObject? = null): JsonObject =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(server + path).apply {
                if (token.isNotBlank()) header("Authorization", "Bearer $token")
                // A non-null body makes the request a POST; otherwise it is sent as a GET.
                if (body != null) post(body.toString().toRequestBody("application/json".toMediaType()))
            }.build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // The whole body is read before this check, and the limit is 32768 characters.
                require(text.length <= 32 * 1024) { "Remote 响应过大" }
                val json = StrictWire.parse(text)
                // The body is parsed before the status is checked. An error reply uses its "error"
                // field, or falls back to something like "Remote HTTP 403".
                if (!response.isSuccessful) throw IllegalArgumentException(json.str("error").ifBlank { "Remote HTTP ${response.code}" })
                json
            }
        }

    suspend fun refresh(c: RoveCredentials): RoveCredentials {
        // The private key is passed through unchanged; only the tokens and expiries come from the
        // server.
        require(c.refreshExpires > System.currentTimeMillis()) { "配对已过期，请重新配对" }
        return credentials(
            call("/v1/auth/refresh", body = obj("refreshToken" to c.refreshToken)),
            c.privateKey,
        )
    }

    suspend fun pair(invite: RoveInvitation, onWaiting: (String) -> Unit): Pair<RoveCredentials, JsonObject> {
        // The key never leaves the device; only identity, derived from it, is sent to the server.
        val key = ByteArray(32).also(SecureRandom()::nextBytes)
        val identity = b64u(publicKey(key))
        val claim = call(
            "/v1/pairings/claim",
            body = obj("invitation" to invite.invitation, "identity" to identity, "name" to "Rove Android"),
        )
        // The fingerprint is shown so the user can compare the identity by eye while approval is
        // pending.
        onWaiting(roveFingerprint(identity))
        while (true) {
            // Expiry is rechecked on every 2-second poll, so an unanswered claim ends with
            // IllegalStateException.
            check(System.currentTimeMillis() < invite.expires) { "邀请已过期，请在 Mac 重新生成" }
            coroutineContext.ensureActive()
            val result = call("/v1/pairings/${claim.str("pairingId")}/result", claim.str("claimToken"), obj())
            if (result.str("state") == "approved") {
                // An approval from a host other than the invited one is rejected rather than
                // trusted.
                require(result.str("hostId") == invite.hostId && result.str("hostIdentity") == invite.identity) { "Mac 身份与邀请不符，请重新核对" }
                return credentials(result, b64u(key)) to result
            }
            delay(2_000)
        }
    }

    private fun credentials(j: JsonObject, privateKey: String): RoveCredentials {
        require(j.str("deviceId").isNotBlank()) { "配对响应缺少设备编号" }
        // Both tokens must decode to exactly 32 bytes.
        require(unb64u(j.str("accessToken")).size == 32) { "配对响应的访问凭据无效" }
        require(unb64u(j.str("refreshToken")).size == 32) { "配对响应的刷新凭据无效" }
        return RoveCredentials(
            j.str("deviceId"), privateKey, j.str("accessToken"),
            j["accessExpires"].l(),
            j.str("refreshToken"),
            j["refreshExpires"].l(),
        )
    }

    override fun close() { http.dispatcher.executorService.shutdown(); http.connectionPool.evictAll() }

    companion object {
        fun normalize(raw: String): String {
            val u = URI(raw.trim())
            require(u.host != null && u.userInfo == null && u.query == null && u.fragment == null && u.path in setOf("", "/") && (u.port == -1 || u.port in 1..65535))
            require(u.scheme == "https" || (u.scheme == "http" && u.host in setOf("localhost", "127.0.0.1", "[::1]"))) {
                "Remote 服务必须使用 HTTPS"
            }
            return u.toString().trimEnd('/')
        }
    }
}

/**
 * Takes the first 16 bytes of the SHA-256 digest as 32 uppercase hex digits, shown in 8
 * space-separated groups of 4.
 */
fun roveFingerprint(identity: String): String =
    MessageDigest.getInstance("SHA-256").digest(unb64u(identity))
        .take(16).joinToString("") { "%02X".format(it) }.chunked(4).joinToString(" ")
