/*
 * Stand-in for the update service that UpdateClient talks to (on 127.0.0.1 only):
 *   GET /api/latest  -> {versionCode, versionName, changelog, apkUrl, sha256, force}, the form parseUpdate
 *                       reads; sha256 is computed from the package file's bytes at each request.
 *   GET /<file name> -> the package file's bytes, streamed with their length.
 * The package is a real one: aapt builds the app's own manifest and resources (src/main) at the
 * given version code into a file in `dir`.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

class UpdateStandIn(dir: File, private val versionCode: Int, private val force: Boolean = false) : Closeable {
    val apk = File(dir, "alteria-$versionCode.apk")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        dir.mkdirs()
        val aapt = ProcessBuilder(
            "aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk",
            "--version-code", "$versionCode", "--version-name", "0.$versionCode", "-F", apk.path,
        ).redirectErrorStream(true).start()
        val log = aapt.inputStream.readBytes().decodeToString()
        check(aapt.waitFor() == 0) { "aapt: $log" }
        server.createContext("/api/latest") { ex ->
            val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
            val body = """{"versionCode":$versionCode,"versionName":"0.$versionCode","changelog":"build $versionCode",""" +
                """"apkUrl":"$url/${apk.name}","sha256":"$sha","force":$force}"""
            ex.send(body.toByteArray(), "application/json")
        }
        server.createContext("/${apk.name}") { ex -> ex.send(apk.readBytes(), "application/vnd.android.package-archive") }
        server.start()
    }

    private fun com.sun.net.httpserver.HttpExchange.send(bytes: ByteArray, type: String) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(200, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
