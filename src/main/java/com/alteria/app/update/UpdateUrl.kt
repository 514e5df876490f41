package com.alteria.app.update

import com.alteria.app.data.isPrivateHost
import java.net.URI

/** 更新地址须为 HTTPS；调试版另允许指向本机或内网的 http。 */
fun updateUrlAllowed(url: String, debug: Boolean): Boolean {
    val uri = runCatching { URI(url) }.getOrNull() ?: return false
    val host = uri.host?.takeIf { it.isNotBlank() } ?: return false
    val scheme = uri.scheme?.lowercase()
    return scheme == "https" || (debug && scheme == "http" && isPrivateHost(host))
}
