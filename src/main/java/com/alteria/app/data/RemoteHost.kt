package com.alteria.app.data

// 远程设备列表里的一台设备。
data class RemoteHost(
    val id: String,
    val name: String,
    val online: Boolean,
    val platform: String,
    val identity: String = "",
    val membership: String = "",
)
