/*
 * Holds one serializable host connection profile whose fields all have defaults, with a fresh
 * random UUID id for each new instance. displayName and subtitle derive UI labels from the
 * transport, and validate checks only the fields the chosen transport uses.
 */
package com.alteria.app.data

import com.alteria.app.remote.RoveApi
import java.net.URI
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class HostProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val agent: AgentKind = AgentKind.DSH,
    val transport: Transport = Transport.SSH,
    val endpoint: String = "",
    val token: String = "",
    val cookie: String = "",
    val hostHeader: String = "",
    val sshHost: String = "",
    val sshPort: Int = 22,
    val username: String = "",
    val password: String = "",
    val privateKey: String = "",
    val keyPassphrase: String = "",
    val fingerprint: String = "",
    val command: String = "dsh web",
    val cwd: String = "",
    val remoteHostId: String = "",
    val remoteIdentity: String = "",
    val rove: RoveCredentials? = null,
) {
    val displayName: String
        get() = name.takeIf { it.isNotBlank() }
            ?: if (transport == Transport.SSH) sshHost
            else runCatching { URI(endpoint).host }.getOrNull() ?: agent.label

    val subtitle: String
        get() = if (transport == Transport.SSH) {
            "$username@$sshHost · SSH"
        } else {
            endpoint.substringBefore('?')
        }

    /** Null when the profile is valid; otherwise a short message suitable for UI. */
    fun validate(): String? {
        // Each transport branch returns, so checks never mix. Any other transport falls through to
        // the endpoint check using the profile's own agent.
        if (transport == Transport.ROVE_REMOTE) {
            if (rove == null || remoteHostId.isBlank() || remoteIdentity.isBlank()) return "请重新配对 Rove Host"
            // Only whether normalize throws matters: any exception maps to one fixed message,
            // otherwise null.
            return runCatching { RoveApi.normalize(endpoint) }.exceptionOrNull()
                ?.let { "Rove Remote 地址无效" }
        }
        if (transport == Transport.REMOTE) {
            if (remoteHostId.isBlank() || remoteIdentity.isBlank()) return "请选择 Remote 主机并确认身份"
            return validateEndpoint(endpoint, AgentKind.DSH)
        }
        if (transport == Transport.SSH) {
            if (sshHost.isBlank() || sshHost.contains('/')) return "请填写 SSH 主机地址，不包含协议或路径"
            if (sshHost.any { it.isWhitespace() }) return "请填写 SSH 主机地址，不包含协议或路径"
            if (username.isBlank()) return "请填写 SSH 用户名"
            // Checks run in order and return the first failure, so a profile with several problems
            // reports only one.
            if (sshPort !in 1..65535) return "SSH 端口应为 1–65535"
            if (password.isBlank() && privateKey.isBlank()) return "请填写密码或导入私钥"
            if (command.isBlank()) return "请填写启动命令"
            return null
        }
        return validateEndpoint(endpoint, agent)
    }
}
