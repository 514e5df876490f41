/*
 * Decodes protocol messages into a JSON object while rejecting oversized input, malformed UTF-8,
 * non-object roots, duplicate keys and nesting beyond 64 levels. WireJson parses the text first. A
 * character-level rescan then looks only for duplicates and depth, relying on that first parse for
 * syntax.
 */
package com.alteria.app.remote

import com.alteria.app.data.WireJson
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.HashSet
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject

object StrictWire {
    fun decode(bytes: ByteArray): JsonObject {
        require(bytes.size <= 4 * 1024 * 1024) { "加密消息超过大小上限" }
        val decoder = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
        val text = decoder.decode(ByteBuffer.wrap(bytes)).toString()
        return parse(text)
    }

    fun parse(raw: String): JsonObject {
        require(raw.length <= 8 * 1024 * 1024) { "协议消息过大" }
        val parsed = WireJson.parseToJsonElement(raw) as? JsonObject ?: error("协议消息应为对象")
        // Second pass over the text: rejects duplicate object keys and excessive nesting
        var index = 0
        fun ws() { while (index < raw.length && raw[index].isWhitespace()) index++ }
        fun string(): String {
            val start = index; index++
            while (index < raw.length) when (raw[index++]) {
                '\\' -> index++
                '"' -> return WireJson.decodeFromString(String.serializer(), raw.substring(start, index))
            }
            error("字符串未结束")
        }
        fun value(depth: Int) {
            require(depth <= 64) { "协议嵌套过深" }; ws()
            // In objects, index++ after each name steps over the colon, and the closing
            // raw[index++] consumes either the comma or the brace. Scalars such as numbers, true
            // and null are skipped up to the next delimiter.
            when (raw[index]) {
                '"' -> string()
                '{' -> { index++; ws(); val names = HashSet<String>(); if (raw[index] == '}') { index++; return }; do { ws(); require(names.add(string())) { "协议包含重复字段" }; ws(); index++; value(depth + 1); ws() } while (raw[index++] != '}') }
                '[' -> { index++; ws(); if (raw[index] == ']') { index++; return }; do { value(depth + 1); ws() } while (raw[index++] != ']') }
                else -> while (index < raw.length && raw[index] !in ",]} \n\r\t") index++
            }
        }
        value(0)
        return parsed
    }
}
