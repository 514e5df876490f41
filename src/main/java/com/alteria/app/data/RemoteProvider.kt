package com.alteria.app.data

// 远程登录可选的一个 provider。
data class RemoteProvider(val id: String, val name: String, val qrPath: String)
