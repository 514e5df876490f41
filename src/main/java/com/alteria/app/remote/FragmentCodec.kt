/*
 * Cuts payloads larger than one chunk into numbered fragments and rebuilds them on decode.
 * Payloads that fit one chunk, and decoded inputs lacking the magic prefix, pass through
 * unchanged. Partial messages wait in pending by id and must receive their fragments strictly in
 * order, starting from index 0.
 */
package com.alteria.app.remote

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** Splits oversized frames into numbered fragments and reassembles them on the receiving side. */
class FragmentCodec(private val rtc: Boolean = false) {
    private val chunk = if (rtc) 8 * 1024 else 48 * 1024
    private val header = if (rtc) 12 else 17
    private val magic = (if (rtc) "" else "").toByteArray()
    /**
     * index is the next fragment expected, and created drives the 30-second expiry applied in
     * decode.
     */
    private data class Assembly(val total: Int, val bytes: Int, val data: ByteArrayOutputStream = ByteArrayOutputStream(), var index: Int = 0, val created: Long = System.currentTimeMillis())
    /**
     * Starts at 1 because decode rejects id 0.
     */
    private var next = 1
    private val pending = LinkedHashMap<Int, Assembly>()

    fun encode(data: ByteArray): List<ByteArray> {
        require(data.size <= 4 * 1024 * 1024)
        if (data.size <= chunk) return listOf(data)
        val id = next++
        val total = (data.size + chunk - 1) / chunk
        return (0 until total).map { index ->
            val part = data.copyOfRange(index * chunk, minOf(data.size, (index + 1) * chunk))
            ByteBuffer.allocate(header + part.size).apply {
                put(magic)
                if (!rtc) put(1)
                putInt(id); putShort(index.toShort()); putShort(total.toShort())
                if (!rtc) putInt(data.size)
                put(part)
            }.array()
        }
    }

    fun decode(data: ByteArray): ByteArray? {
        require(data.size <= 4 * 1024 * 1024)
        if (data.size < 4 || !data.copyOf(4).contentEquals(magic)) return data
        require(data.size > header)
        val b = ByteBuffer.wrap(data); b.position(4)
        require(rtc || b.get().toInt() == 1)
        // Index and total are read unsigned. Total is at most 85 outside rtc and 512 in rtc, so
        // the shorts never wrap.
        val id = b.int; val index = b.short.toInt() and 0xffff; val total = b.short.toInt() and 0xffff
        val bytes = if (rtc) -1 else b.int
        require(id != 0 && total in 2..4_194_304 / chunk && index < total && (rtc || bytes in chunk + 1..4_194_304))
        require(rtc || total == (bytes + chunk - 1) / chunk)
        val part = ByteArray(b.remaining()).also(b::get)
        // Every fragment except the last must be a full chunk.
        require(part.size in 1..chunk && (index == total - 1 || part.size == chunk))
        pending.values.removeAll { System.currentTimeMillis() - it.created > 30_000 }
        val assembly = pending.getOrPut(id) {
            // An assembly only opens at index 0, and at most 8 may be open at once.
            require(index == 0 && pending.size < 8); Assembly(total, bytes)
        }
        require(assembly.total == total && assembly.bytes == bytes && assembly.index == index)
        assembly.data.write(part); assembly.index++
        if (assembly.index != total) return null
        pending.remove(id)
        return assembly.data.toByteArray().also { require(rtc || it.size == bytes) }
    }
}
