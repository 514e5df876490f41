/*
 * Splits a multipart byte body into named parts, decodes the "metadata" part as the envelope, and
 * replaces each declared attachment's slot in result.value with the part's Base64 text. Every part
 * other than metadata must be claimed by one attachment entry, otherwise decoding fails.
 */
package com.alteria.app.protocol

import com.alteria.app.data.a
import com.alteria.app.data.b
import com.alteria.app.data.o
import com.alteria.app.data.s
import com.alteria.app.data.str
import com.alteria.app.remote.StrictWire
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 解析 multipart 字节响应：metadata 字段为信封，其余字段须在 attachments 中声明，
 * 并以 Base64 文本写回 result.value 中对应路径（该位置原值须为 null）。
 */
fun decodeBinaryResponse(bytes: ByteArray, boundary: String): JsonObject {
    require(boundary.isNotBlank() && boundary.length <= 200 && bytes.size <= 8 * 1024 * 1024)
    // ISO-8859-1 maps each byte to exactly one char, so the string indices below double as byte
    // offsets for copyOfRange.
    val text = bytes.toString(Charsets.ISO_8859_1)
    val marker = "--$boundary"
    val parts = linkedMapOf<String, ByteArray>()
    var position = text.indexOf(marker)
    require(position >= 0) { "字节响应缺少边界" }
    while (position >= 0) {
        position += marker.length
        // A marker followed by "--" is the closing delimiter and ends the scan.
        if (text.startsWith("--", position)) break
        require(text.startsWith("\r\n", position))
        position += 2
        val headerEnd = text.indexOf("\r\n\r\n", position)
        require(headerEnd >= position && headerEnd - position < 8192)
        val name = Regex("""(?:^|[;\s])name="([^"]+)"""", RegexOption.IGNORE_CASE)
            .find(text.substring(position, headerEnd))
            ?.groupValues
            ?.get(1)
            ?: error("字节字段未命名")
        // A part's body runs until the CRLF before the next marker, and that CRLF is left out of
        // the part's bytes.
        val next = text.indexOf("\r\n$marker", headerEnd + 4)
        require(next >= 0)
        require(parts.put(name, bytes.copyOfRange(headerEnd + 4, next)) == null) { "字节响应重复字段" }
        // Skips that CRLF so position points at the next marker again.
        position = next + 2
    }
    val metadata = parts.remove("metadata") ?: error("字节响应缺少元数据")
    val envelope = StrictWire.decode(metadata)
    val result = envelope["result"].o()
    require(result["ok"].b() && envelope["attachments"] is JsonArray)
    var value = result["value"] ?: JsonNull
    envelope["attachments"].a().forEach { attachmentElement ->
        val attachment = attachmentElement.o()
        require(attachment.str("codec") == "bytes" && attachment["path"] is JsonArray)
        val data = parts.remove(attachment.str("part")) ?: error("字节响应缺少附件")
        value = replaceAtPath(
            value,
            attachment["path"].a(),
            JsonPrimitive(Base64.getEncoder().encodeToString(data)),
        )
    }
    // Any part left here was never referenced by an attachment entry.
    require(parts.isEmpty()) { "字节响应含未声明附件" }
    return JsonObject(envelope + ("result" to JsonObject(result + ("value" to value))))
}

/**
 * Rebuilds each container along the path, keeping untouched siblings, and the target slot must
 * exist and hold null. For example, path ["items","1"] on {"items":[1,null]} yields
 * {"items":[1,"<base64>"]}.
 */
private fun replaceAtPath(root: JsonElement, path: List<JsonElement>, data: JsonElement): JsonElement {
    if (path.isEmpty()) {
        require(root == JsonNull) { "附件位置非空" }
        return data
    }
    val key = path.first()
    if (root is JsonObject) {
        val name = key.s()
        require(root.containsKey(name))
        return JsonObject(root + (name to replaceAtPath(root.getValue(name), path.drop(1), data)))
    }
    check(root is JsonArray) { "附件路径无效" }
    // Steps into an array are parsed as decimal indices and must be within range.
    val index = key.s().toInt()
    require(index in root.indices)
    return JsonArray(root.mapIndexed { i, e -> if (i == index) replaceAtPath(e, path.drop(1), data) else e })
}
