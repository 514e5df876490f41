/*
 * IOException carrying a host profile and the SSH fingerprint actually observed for it.
 */
package com.alteria.app.protocol

import com.alteria.app.data.HostProfile
import java.io.IOException

class HostTrustRequired(
    val host: HostProfile,
    val actualFingerprint: String
) : IOException("请核对 SSH 主机指纹")
