package com.alteria.app.remote

import com.alteria.app.data.l
import com.alteria.app.data.str
import java.net.URI

data class RoveInvitation(val server: String, val invitation: String, val hostId: String, val identity: String, val name: String, val expires: Long) {
    companion object {
        fun parse(link: String): RoveInvitation {
            require(link.length <= 4096) { "配对邀请过长" }
            val uri = URI(link.trim())
            val query = uri.rawQuery
            require(uri.scheme == "rove" && uri.host == "pair" && query?.startsWith("data=") == true && uri.fragment == null) { "请粘贴 Mac 生成的 Rove 配对邀请" }
            // Using the raw query keeps the base64url text undecoded. Anything after data=, such
            // as an extra &-parameter, fails the base64url alphabet check.
            val value = StrictWire.decode(unb64u(query.removePrefix("data=")))
            require(value["v"].l() == 1L && value["expires"].l() > System.currentTimeMillis()) { "配对邀请已过期" }
            require(unb64u(value.str("hostIdentity")).size == 32 && unb64u(value.str("invitation")).size == 32 && value.str("hostId").isNotBlank())
            return RoveInvitation(RoveApi.normalize(value.str("server")), value.str("invitation"), value.str("hostId"), value.str("hostIdentity"), value.str("hostName"), value["expires"].l())
        }
    }
}
