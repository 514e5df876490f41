package com.alteria.app.data

// 远程登录会话：url 为登录地址，expires 为会话过期时间。
data class RemoteLogin(
    val id: String,
    val url: String,
    val expires: Long,
)
