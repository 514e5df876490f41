package com.alteria.app.data

import kotlinx.serialization.Serializable

// 远程账号的持久化凭证：设备密钥与 access/refresh token 及其过期时间。
@Serializable
data class RemoteAccount(
    val server: String,
    val deviceId: String,
    val privateKey: String,
    val account: String,
    val accessToken: String,
    val accessExpires: Long,
    val refreshToken: String,
    val refreshExpires: Long,
)
