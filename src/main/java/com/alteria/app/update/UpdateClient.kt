/*
 * Fetches the latest update description from an update service and streams an installer package to
 * disk, capping sizes and optionally checking a SHA-256 digest. Both paths go through response(),
 * which runs a blocking OkHttp call on the IO dispatcher and links coroutine cancellation to
 * cancelling that call. Every URL, including each redirect hop, must pass updateUrlAllowed.
 * close() shuts the shared client down, so no requests should follow it.
 */
package com.alteria.app.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** 从更新服务查询版本并下载安装包。 */
class UpdateClient(val baseUrl: String, private val debug: Boolean = false) {
    val configured: Boolean get() = baseUrl.isNotBlank()

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .addNetworkInterceptor(Interceptor { chain ->
            require(updateUrlAllowed(chain.request().url.toString(), debug)) { "更新地址必须使用 HTTPS" }
            chain.proceed(chain.request())
        })
        .build()

    private suspend fun <T> response(url: String, timeoutSeconds: Long, read: suspend (Response) -> T): T {
        return coroutineScope {
            require(updateUrlAllowed(url, debug)) { "更新地址必须使用 HTTPS" }
            val call = http.newCall(
                Request.Builder()
                    .url(url)
                    .header("Accept", "application/json, application/vnd.android.package-archive")
                    .build(),
            )
            // The call timeout bounds the whole exchange, body reading included, so the 600 s
            // download limit covers the full transfer.
            call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
            // Started undispatched so the watcher is already waiting before execute() blocks;
            // cancelling the scope runs call.cancel(), which unblocks the IO thread.
            val cancellation = launch(start = CoroutineStart.UNDISPATCHED) {
                try { awaitCancellation() }
                finally { call.cancel() }
            }
            try {
                return@coroutineScope withContext(Dispatchers.IO) {
                    call.execute().use { response ->
                        if (!response.isSuccessful) throw IOException("更新服务返回 HTTP ${response.code}")
                        read(response)
                    }
                }
            } catch (cause: Exception) {
                // If the failure came from cancellation, this rethrows it as a
                // CancellationException instead of the IOException that cancel() produced.
                ensureActive()
                throw cause
            } finally {
                // The watcher must be cancelled on every exit, or coroutineScope would wait
                // forever on its awaitCancellation() child.
                cancellation.cancel()
            }
        }
    }

    suspend fun latest(): UpdateInfo = response("${baseUrl.trimEnd('/')}/api/latest", 15) { response ->
        val body = checkNotNull(response.body) { "更新服务返回空内容" }
        // An unknown length is reported as -1 and passes here, so the loop below enforces the 256
        // KiB cap while reading.
        require(body.contentLength() <= 262_144) { "更新说明过大" }
        val bytes = ByteArrayOutputStream().use { output ->
            body.byteStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer).takeIf { it >= 0 } ?: break
                    require(output.size() + read <= 262_144) { "更新说明过大" }
                    output.write(buffer, 0, read)
                }
            }
            output.toByteArray()
        }
        require(bytes.size <= 262_144) { "更新说明过大" }
        parseUpdate(bytes.toString(Charsets.UTF_8), debug)
    }

    /** 流写入磁盘；完成后校验摘要（若有）——摘要不符则拒绝。 */
    suspend fun download(info: UpdateInfo, file: File, progress: (Long, Long) -> Unit) {
        // A null apkUrl means the version offers no direct download.
        val url = requireNotNull(info.apkUrl) { "此版本需从发布页下载" }
        try {
            response(url, 600) { response ->
                val body = checkNotNull(response.body) { "安装包为空" }
                val total = body.contentLength()
                require(total <= MAX_APK_BYTES) { "安装包过大" }
                val digest = MessageDigest.getInstance("SHA-256")
                var read = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { out ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val chunk = input.read(buffer).takeIf { it >= 0 } ?: break
                            read += chunk
                            require(read <= MAX_APK_BYTES) { "安装包过大" }
                            out.write(buffer, 0, chunk)
                            digest.update(buffer, 0, chunk)
                            progress(read, total)
                        }
                    }
                }
                // An unknown length (-1) accepts any non-empty body; otherwise the byte count must
                // match exactly, e.g. 900 of 1000 bytes fails.
                val completed = read > 0L && (total < 0L || read == total)
                require(completed) { "安装包下载不完整" }
                // The digest is lowercase hex, and the comparison is case-sensitive.
                val hex = digest.digest().joinToString("") { "%02x".format(it) }
                require(info.sha256 == null || hex == info.sha256) { "安装包摘要不一致，请重试" }
            }
        } catch (error: Exception) {
            // Removes the partial file on any failure, cancellation included, before rethrowing.
            file.delete()
            throw error
        }
    }

    /**
     * Cancels in-flight calls, drops pooled connections and stops the dispatcher's threads.
     */
    fun close() {
        http.dispatcher.cancelAll()
        http.connectionPool.evictAll()
        http.dispatcher.executorService.shutdown()
    }

    /**
     * 256 MiB, i.e. 268,435,456 bytes.
     */
    companion object { const val MAX_APK_BYTES = 256L * 1024 * 1024 }
}
