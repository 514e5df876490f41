/*
 * Keeps a plain-text model of terminal output. It applies cursor moves, erases and line controls,
 * and skips other escape sequences. feed() parses chunks and stores an unfinished escape sequence
 * in pending, so a sequence split across chunks is still parsed once its rest arrives. reset()
 * clears all state and then feeds a full text. Lines are added on demand by ensure(), and each
 * public method is synchronized on the instance.
 */
package com.alteria.app.protocol

internal class TerminalBuffer(private val cols: Int = 80) {
    private val lines = mutableListOf(StringBuilder())
    /**
     * May point past the last line until ensure() runs, for example after ESC[B.
     */
    private var row = 0
    private var col = 0
    /**
     * Unfinished escape-sequence tail from the previous chunk.
     */
    private var pending = ""

    @Synchronized
    fun reset(text: String) {
        lines.clear()
        lines.add(StringBuilder())
        row = 0
        col = 0
        pending = ""
        feed(text)
    }

    @Synchronized
    fun feed(text: String) {
        val input = pending + text
        pending = ""
        var i = 0
        while (i < input.length) {
            val c = input[i]
            when {
                c == '\u001B' -> {
                    if (i + 1 >= input.length) {
                        // Incomplete escape sequence: keep it for the next chunk
                        pending = "\u001B"
                        break
                    }
                    when (input[i + 1]) {
                        '[' -> {
                            var end = i + 2
                            // A CSI sequence ends at its first byte in '@'..'~'; the parameters
                            // come before it.
                            while (end < input.length && input[end] !in '@'..'~') end++
                            if (end >= input.length) {
                                pending = input.substring(i)
                                break
                            }
                            val body = input.substring(i + 2, end)
                            val command = input[end]
                            // Empty or non-numeric parameters become 0, so "ESC[;5H" gives [0, 5].
                            val args = body.split(';').map { it.toIntOrNull() ?: 0 }
                            // A missing or zero count means 1, so "ESC[A" moves up one row.
                            val n = (args.firstOrNull() ?: 0).coerceAtLeast(1)
                            when (command) {
                                'A' -> row = (row - n).coerceAtLeast(0)
                                'B' -> row = (row + n).coerceAtMost(999)
                                'C' -> col = (col + n).coerceAtMost(cols - 1)
                                'D' -> col = (col - n).coerceAtLeast(0)
                                'G' -> col = (n - 1).coerceIn(0, cols - 1)
                                'H', 'f' -> {
                                    row = (n - 1).coerceIn(0, 999)
                                    // Parameters are 1-based, so "ESC[3;7H" puts the cursor at row
                                    // 2, col 6.
                                    col = ((args.getOrNull(1) ?: 1).coerceAtLeast(1) - 1).coerceIn(0, cols - 1)
                                }
                                'J' -> if (args.firstOrNull() == 2 || args.firstOrNull() == 3) {
                                    lines.clear()
                                    lines.add(StringBuilder())
                                    row = 0
                                    col = 0
                                }
                                'K' -> {
                                    ensure()
                                    when (args.firstOrNull()) {
                                        // Mode 1 blanks the line from its start through the
                                        // cursor, bounded by the line's current length.
                                        1 -> for (k in 0..minOf(col, lines[row].length - 1)) lines[row].setCharAt(k, ' ')
                                        2 -> lines[row].clear()
                                        else -> if (col < lines[row].length) lines[row].setLength(col)
                                    }
                                }
                            }
                            i = end + 1
                        }
                        ']' -> {
                            // An OSC sequence ends at BEL or at ESC \, whichever comes first.
                            val bell = input.indexOf('\u0007', i + 2)
                            val st = input.indexOf("\u001B\\", i + 2)
                            val end = listOf(bell, st).filter { it >= 0 }.minOrNull()
                            if (end == null) {
                                pending = input.substring(i)
                                break
                            }
                            // ESC \ is two characters long and BEL is one.
                            i = end + if (end == st) 2 else 1
                        }
                        else -> {
                            // Intermediate bytes (' '..'/') come before the final byte, so
                            // ESC ( B is three bytes long.
                            var end = i + 1
                            while (end < input.length && input[end] in ' '..'/') end++
                            if (end >= input.length) {
                                pending = input.substring(i)
                                break
                            }
                            i = end + 1
                        }
                    }
                }
                c == '\r' -> { col = 0; i++ }
                c == '\n' -> { row += 1; ensure(); i++ }
                c == '\b' -> { col = (col - 1).coerceAtLeast(0); i++ }
                // Moves to the next multiple of 8, so col 5 becomes 8, clamped to the last column.
                c == '\t' -> { col = (((col / 8) + 1) * 8).coerceAtMost(cols - 1); i++ }
                c.code < 32 -> i++
                else -> {
                    ensure()
                    // Pads with spaces so a character can be written past the end of the line.
                    while (lines[row].length <= col) lines[row].append(' ')
                    lines[row].setCharAt(col, c)
                    col++
                    if (col >= cols) { col = 0; row += 1; ensure() }
                    i++
                }
            }
        }
        // Drops an unterminated sequence that has grown too long, so pending stays bounded.
        if (pending.length > 8192) pending = ""
    }

    private fun ensure() {
        while (lines.size <= row) lines.add(StringBuilder())
        // Keeps at most 1000 lines by dropping the oldest. Row is decremented so the cursor stays
        // on the same content.
        if (lines.size > 1000) {
            lines.removeAt(0)
            row--
        }
    }

    @Synchronized
    fun text(): String = lines.joinToString("\n") { it.toString().trimEnd() }.trimEnd()
}
