package com.alteria.app.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.security.MessageDigest

/** 校验下载的安装包，并把它交给系统安装器。 */
object UpdateInstaller {
    /** FileProvider 的 authority；清单中需登记此 provider（路径 files/updates/）。 */
    fun authority(context: Context): String = "${context.packageName}.updates"

    /** 返回 null 表示通过，否则为错误提示。 */
    fun validate(context: Context, file: File, info: UpdateInfo): String? {
        @Suppress("DEPRECATION")
        val archive = context.packageManager.getPackageArchiveInfo(file.path, 0) ?: return "安装包无效"
        if (archive.packageName != context.packageName) return "安装包与本应用不符"
        if (PackageInfoCompat.getLongVersionCode(archive) != info.versionCode.toLong()) return "安装包版本不符"
        return null
    }

    fun intent(context: Context, file: File): Intent =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(FileProvider.getUriForFile(context, authority(context), file), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

/** 文件的 SHA-256，小写十六进制，与 UpdateClient.download 的比较一致。 */
internal fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(65536)
        while (true) {
            val read = input.read(buffer).takeIf { it >= 0 } ?: break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
