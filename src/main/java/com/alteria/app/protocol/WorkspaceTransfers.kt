/*
 * Maps file extensions to MIME types and uploads a byte array into a remote session's workspace in
 * chunks. The upload opens a server upload under a random id and sends Base64 chunks at increasing
 * offsets, checking each acknowledgement. It then commits and returns the server path. Any failure
 * or cancellation after opening leads to an abort call.
 */
package com.alteria.app.protocol

import com.alteria.app.data.l
import com.alteria.app.data.o
import com.alteria.app.data.obj
import com.alteria.app.data.str
import com.alteria.app.remote.RemoteConnection
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Only the text after the last dot counts, lowercased, so "Notes.MD" gives text/plain and a
 * dotless name gives octet-stream.
 */
fun mimeFor(path: String): String = when (path.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
    "png" -> "image/png"
    "gif" -> "image/gif"
    "jpg", "jpeg" -> "image/jpeg"
    "webp" -> "image/webp"
    "pdf" -> "application/pdf"
    "zip" -> "application/zip"
    "json" -> "application/json"
    "txt", "md", "html", "svg", "js", "ts", "tsx", "jsx", "kt", "java", "py", "sh", "xml", "csv", "yml", "yaml", "log", "toml", "css" -> "text/plain"
    else -> "application/octet-stream"
}

suspend fun uploadRemoteFile(remote: RemoteConnection, sid: String, name: String, bytes: ByteArray): String {
    // This check sits outside the try, so a missing capability throws without sending an abort.
    require(remote.capabilities.contains("workspace.upload.v1"))
    val id = UUID.randomUUID().toString()
    var committed = false
    try {
        val opened = remote.call("workspace.upload.open", obj("sessionId" to sid, "uploadId" to id, "name" to name, "totalBytes" to bytes.size)).o()
        // The server picks the chunk size, and it must be between 1 and 65536, which keeps the
        // toInt below in range.
        require(opened.str("uploadId") == id && opened["chunkBytes"].l() in 1L..65536L)
        val chunk = opened["chunkBytes"].l().toInt()
        var offset = 0
        // An empty array skips the loop and commits at once; 100000 bytes with 65536-byte chunks
        // sends offsets 0 and 65536.
        while (offset < bytes.size) {
            coroutineContext.ensureActive()
            val end = min(bytes.size, offset + chunk)
            val response = remote.call("workspace.upload.chunk", obj("sessionId" to sid, "uploadId" to id, "offset" to offset, "data" to Base64.getEncoder().encodeToString(bytes.copyOfRange(offset, end))))
            offset = end
            // The acknowledgement must report the running total, which equals the new offset.
            val ack = response.o(); require(ack.str("uploadId") == id && ack["receivedBytes"].l() == offset.toLong())
        }
        val commit = remote.call("workspace.upload.commit", obj("sessionId" to sid, "uploadId" to id)).o()
        require(commit["bytes"].l() == bytes.size.toLong() && commit.str("path") == "./" + commit.str("name"))
        // This is set only after every check passes, so the finally block aborts on any earlier
        // throw, and runCatching keeps abort errors from replacing the original exception.
        committed = true
        return commit.str("path")
    } finally {
        // Abort the server-side upload when it was not committed, even if this coroutine was cancelled.
        if (!committed) withContext(NonCancellable) { runCatching { remote.call("workspace.upload.abort", obj("sessionId" to sid, "uploadId" to id)) } }
    }
}
