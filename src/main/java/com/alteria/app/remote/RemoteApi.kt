/*
 * Wraps the JSON HTTP API of one Remote server: the constructor fixes the server origin, and every
 * call goes through request, which stays on that origin, attaches an optional bearer token, parses
 * the reply strictly and turns error statuses into RemoteException. Login runs either through a
 * provider QR flow (providers, startLogin, then repeated pollLogin) or through login with a
 * password; either way the resulting token goes to register, and later refresh calls renew the
 * tokens through pair. The hosts, host, ice and revoke methods use the access token stored in the
 * RemoteAccount. Calling close shuts down the HTTP client, which cannot be used afterwards.
 */
package com.alteria.app.remote

import com.alteria.app.data.AgentKind
import com.alteria.app.data.RemoteAccount
import com.alteria.app.data.RemoteHost
import com.alteria.app.data.RemoteLogin
import com.alteria.app.data.RemoteProvider
import com.alteria.app.data.a
import com.alteria.app.data.b
import com.alteria.app.data.l
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.s
import com.alteria.app.data.str
import com.alteria.app.data.validateEndpoint
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class RemoteApi(raw: String) : AutoCloseable {
  /**
   * Computed once at construction, so a malformed or disallowed address throws before any request
   * can be made.
   */
  val server = normalize(raw)

  private val http = OkHttpClient.Builder()
    // Redirects are not followed, so requests stay on the configured server.
    .followRedirects(false)
    .connectTimeout(12, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .build()

  /**
   * Runs on the IO dispatcher because execute blocks the thread. The result is the parsed body of
   * a successful response; any other status throws.
   */
  suspend fun request(
    method: String,
    path: String,
    body: JsonObject? = null,
    token: String = "",
  ): JsonObject = withContext(Dispatchers.IO) {
    // A path like "//other" would resolve as a protocol-relative URL pointing to a different host,
    // so only single-slash paths are accepted.
    require(path.startsWith('/') && !path.startsWith("//"))
    val origin = server.toHttpUrl()
    val url = origin.resolve(path)!!
    // A second check after resolution, so the final URL can never change scheme, host or port even
    // if the path resolves in an unexpected way.
    require(url.host == origin.host && url.port == origin.port && url.scheme == origin.scheme)
    val builder = Request.Builder().url(url)
    if (token.isNotBlank()) builder.header("Authorization", "Bearer $token")
    // OkHttp rejects a body on GET or DELETE and requires one on POST, PUT and PATCH, so a missing
    // body is sent as an empty JSON object for those methods.
    builder.method(
      method,
      if (method in listOf("POST", "PUT", "PATCH")) (body ?: obj()).toString().toRequestBody("application/json".toMediaType()) else null,
    )
    http.newCall(builder.build()).execute().use { response ->
      val text = response.body?.string().orEmpty()
      // The body is parsed before the status is checked, so a non-JSON error page is reported as
      // INVALID_RESPONSE with its HTTP code.
      val value = try {
        StrictWire.parse(text)
      } catch (e: Exception) {
        throw RemoteException("INVALID_RESPONSE", "Remote 服务返回了无效响应（HTTP ${response.code}")
      }
      // Missing error fields fall back to the status, e.g. a 404 without a code becomes
      // "HTTP_404".
      if (!response.isSuccessful) {
        val error = value["error"].o()
        throw RemoteException(
          error.str("code").ifBlank { "HTTP_${response.code}" },
          error.str("message").ifBlank { "Remote HTTP ${response.code}" },
        )
      }
      value
    }
  }

  suspend fun providers(): List<RemoteProvider> {
    val value = request("GET", "/api/v1/auth/oauth/providers")
    require(value["items"] is JsonArray) { "登录方式响应不正确" }
    // Entries whose qrStartUrl is not under the OAuth prefix are dropped silently rather than
    // failing the whole list.
    return value["items"].a().mapNotNull {
      val item = it.o()
      val path = item.str("qrStartUrl")
      if (path.startsWith("/api/v1/auth/oauth/") && !path.startsWith("//")) RemoteProvider(item.str(""), item.str("displayName"), path) else null
    }
  }

  suspend fun startLogin(provider: RemoteProvider): RemoteLogin {
    require(provider.qrPath.startsWith("/api/v1/auth/oauth/"))
    val response = request("POST", provider.qrPath, obj())
    // A relative scanUrl is resolved against the server; an absolute one pointing elsewhere is
    // rejected by the next check.
    val scan = server.toHttpUrl().resolve(response.str("scanUrl")) ?: error("登录地址无效")
    val origin = server.toHttpUrl()
    require(scan.scheme == origin.scheme && scan.host == origin.host && scan.port == origin.port) { "登录地址必须属于当前 Remote 服务" }
    require(response.str("").length >= 20 && response["expiresIn"].l() > 0)
    // The expiry is converted from seconds to an absolute epoch time in milliseconds, e.g. 300
    // becomes now + 300000.
    return RemoteLogin(response.str(""), scan.toString(), System.currentTimeMillis() + response["expiresIn"].l() * 1000)
  }

  suspend fun pollLogin(login: RemoteLogin): String? {
    // The id is added as an encoded path segment, so a "/" inside it becomes "%2F" and cannot
    // change which endpoint is called.
    val response = request("GET", server.toHttpUrl().newBuilder().addPathSegments("api/v1/auth/oauth/qr").addPathSegment(login.id).build().encodedPath)
    // A null result means keep polling; only "complete" yields a token.
    return when (response.str("status")) {
      "pending" -> null
      "expired" -> throw RemoteException("LOGIN_EXPIRED", "登录已过期，请重试")
      "complete" -> response.str("token").also { require(it.length >= 16) }
      else -> throw RemoteException("INVALID_RESPONSE", "登录状态无效")
    }
  }

  /**
   * Only the email is trimmed, and the password is sent exactly as given.
   */
  suspend fun login(email: String, password: String): String =
    request("POST", "/api/v1/auth/login", obj("email" to email.trim(), "password" to password)).str("token").also { require(it.length >= 16) { "" } }

  /**
   * The 32 random bytes are stored in the account, and only the value derived from them by
   * publicKey is sent. The returned account has empty tokens and zero expiries until pair fills
   * them from the registration response.
   */
  suspend fun register(token: String): RemoteAccount {
    val private = ByteArray(32).also { SecureRandom().nextBytes(it) }
    val deviceId = wireId()
    val account = request("GET", "/api/v1/auth/me", token = token).str("account")
    val response = request("POST", "/api/v1/devices/register", obj("" to 1, "device" to obj("deviceId" to deviceId, "name" to "Rove", "role" to "client", "platform" to "android", "identityKey" to b64u(publicKey(private)), "clientVersion" to "0.2.0")), token)
    return pair(RemoteAccount(server, deviceId, b64u(private), account, "", 0L, "", 0L), response)
  }

  suspend fun refresh(account: RemoteAccount): RemoteAccount {
    require(account.server == server)
    // The fields pair does not replace, including deviceId and the key, are carried over from the
    // existing account.
    return pair(account, request("POST", "/api/v1/auth/refresh", obj("deviceId" to account.deviceId, "refreshToken" to account.refreshToken)))
  }

  suspend fun hosts(account: RemoteAccount): List<RemoteHost> {
    val result = ArrayList<RemoteHost>()
    val cursors = LinkedHashSet<String>()
    var cursor = ""
    // Pages of 50 are requested until nextCursor is blank.
    do {
      val url = server.toHttpUrl().newBuilder().addPathSegments("api/v1/devices").addQueryParameter("limit", "50")
      if (cursor.isNotBlank()) url.addQueryParameter("cursor", cursor)
      val response = request("GET", url.build().encodedPath + "?" + url.build().encodedQuery, token = account.accessToken)
      require(response["items"] is JsonArray)
      response["items"].a()
        .filter { it.o().str("role") == "host" }
        .forEach { result += RemoteHost(it.o().str("deviceId"), it.o().str("name"), it.o()["online"].b(), it.o().str("platform"), membership = it.o().str("membershipId")) }
      cursor = response["nextCursor"].s()
      // A repeated cursor makes add return false and stops a server-side loop. The size cap allows
      // at most 999 distinct cursors, which means at most 1000 requests.
      require(cursor.isBlank() || (cursors.add(cursor) && cursors.size < 1_000)) { "主机分页游标无效" }
    } while (cursor.isNotBlank())
    // A host that appears on more than one page is kept only in its first occurrence.
    return result.distinctBy { it.id }
  }

  suspend fun host(account: RemoteAccount, id: String): RemoteHost {
    val path = server.toHttpUrl().newBuilder().addPathSegments("api/v1/devices").addPathSegment(id).build().encodedPath
    val host = request("GET", path, token = account.accessToken)
    require(host.str("deviceId") == id && host.str("role") == "host" && host.str("membershipId").isNotBlank()) { "主机授权信息无效" }
    require(unb64u(host.str("identityKey")).size == 32) { "主机身份密钥无效" }
    val online = host["online"]
    // A present "online" value is accepted only in the form this check allows; anything else
    // counts as offline.
    val state = if (online is JsonPrimitive && online.o().isEmpty()) online.b() else false
    // Only when "online" is absent is a second request made to the presence endpoint.
    return RemoteHost(id, host.str("name"), if (online == null) request("GET", "$path/presence", token = account.accessToken)["online"].b() else state, host.str("platform"), host.str("identityKey"), host.str("membershipId"))
  }

  suspend fun ice(account: RemoteAccount, connection: String): List<JsonObject> {
    val url = server.toHttpUrl().newBuilder().addPathSegments("api/v1/turn/credentials").addQueryParameter("connection_id", connection).build()
    val response = request("GET", url.encodedPath + "?" + url.encodedQuery, token = account.accessToken)
    return response["iceServers"].a().map { it.o() }
  }

  suspend fun revoke(account: RemoteAccount) {
    request("DELETE", "/api/v1/devices/self", token = account.accessToken)
  }

  /**
   * Cancels any in-flight calls, closes pooled connections and stops the dispatcher threads.
   */
  override fun close() {
    http.dispatcher.cancelAll()
    http.connectionPool.evictAll()
    http.dispatcher.executorService.shutdown()
  }

  companion object {
    fun normalize(raw: String): String {
      val url = raw.trim().trimEnd(*charArrayOf()).toHttpUrl()
      // Only a bare origin passes: a host without a path parses with the path "/", while any added
      // path, query, fragment or user info throws.
      require(validateEndpoint(url.toString(), AgentKind.DSH) == null && url.encodedPath == "/" && url.query == null && url.fragment == null && url.username.isEmpty() && url.password.isEmpty()) { "Remote 服务地址应为 HTTPS 站点，不含路径或凭据" }
      return url.toString().trimEnd(*charArrayOf())
    }

    fun pair(account: RemoteAccount, value: JsonObject): RemoteAccount {
      // The key set must match exactly, so an extra or missing field throws.
      require(value.keys == setOf("accessToken", "accessTokenExpiresAt", "refreshToken", "refreshTokenExpiresAt")) { "" }
      val access = value.str("accessToken")
      val refresh = value.str("refreshToken")
      require(access.length in 16..8_192 && refresh.length in 16..8_192 && value["accessTokenExpiresAt"].l() > 0 && value["refreshTokenExpiresAt"].l() > 0)
      return account.copy(accessToken = access, accessExpires = value["accessTokenExpiresAt"].l(), refreshToken = refresh, refreshExpires = value["refreshTokenExpiresAt"].l())
    }
  }
}
