/*
 * Copies up to five picked content URIs into uniquely named cache files and appends an
 * UploadAttachment to the caller's list after each copy finishes. Bytes stream through a 64 KiB
 * buffer with a running size cap, and cancellation is checked for each URI and each read. On
 * failure only the current file is deleted before the error is rethrown, so earlier entries stay
 * in the list for the caller to remove.
 */
package com.alteria.app

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import com.alteria.app.data.UploadAttachment
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.copyAttachments(
    model: DeckViewModel,
    uris: List<Uri>,
    copied: MutableList<UploadAttachment>
) {
    val resolver = model.getApplication<Application>().contentResolver
    uris.take(5).forEach { uri ->
        coroutineContext.ensureActive()
        // A missing row or a null or blank name falls back to a fixed placeholder, and path-like
        // names keep only the text after the last slash.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0)?.substringAfterLast('/').orEmpty().ifBlank { "附件" } else null }
            ?: "附件"
        val id = UUID.randomUUID().toString()
        val target = File(model.getApplication<Application>().cacheDir, "attachments/$id")
        target.parentFile?.mkdirs()
        try {
            val input = resolver.openInputStream(uri) ?: error("无法读取所选文件")
            input.use { source -> target.outputStream().use { output ->
                val buffer = ByteArray(65536)
                var total = 0L
                while (true) {
                    coroutineContext.ensureActive()
                    val read = source.read(buffer)
                    if (read < 0) break
                    total += read
                    // The cap is checked before each write, so a source just over 20 MiB fails
                    // without writing its last chunk.
                    require(total <= 20L * 1024L * 1024L) { "每个附件最多 20 MiB" }
                    output.write(buffer, 0, read)
                }
            } }
            copied += UploadAttachment(id, name, resolver.getType(uri) ?: "application/octet-stream", target.path, target.length())
        } catch (error: Exception) {
            // A partially copied file is removed before the failure propagates.
            target.delete()
            throw error
        }
    }
}
