package com.alteria.app.update

import com.alteria.app.data.WireJson
import com.alteria.app.data.l
import com.alteria.app.data.o
import com.alteria.app.data.b
import com.alteria.app.data.str

/** 更新服务描述的一个版本；apkUrl 为空时只能打开发布页。 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val changelog: String = "",
    val publishedAt: String? = null,
    val apkUrl: String? = null,
    val sha256: String? = null,
    val releaseUrl: String? = null,
    val force: Boolean = false,
    val minRecommendedVersionCode: Int? = null,
)

/** 解析更新服务 /api/latest 的 JSON；地址须通过 [updateUrlAllowed]。 */
fun parseUpdate(text: String, debug: Boolean): UpdateInfo {
    val o = WireJson.parseToJsonElement(text).o()
    val versionCode = o["versionCode"].l().toInt()
    val apkUrl = o.str("apkUrl").ifBlank { null }
    val releaseUrl = o.str("releaseUrl").ifBlank { null }
    listOfNotNull(apkUrl, releaseUrl).forEach { require(updateUrlAllowed(it, debug)) { "更新地址必须使用 HTTPS" } }
    return UpdateInfo(
        versionCode = versionCode,
        versionName = o.str("versionName").ifBlank { versionCode.toString() },
        changelog = o.str("changelog"),
        publishedAt = o.str("publishedAt").ifBlank { null },
        apkUrl = apkUrl,
        sha256 = o.str("sha256").ifBlank { null }?.lowercase(),
        releaseUrl = releaseUrl,
        force = o["force"].b(),
        minRecommendedVersionCode = o["minRecommendedVersionCode"].l().toInt().takeIf { it > 0 },
    )
}
