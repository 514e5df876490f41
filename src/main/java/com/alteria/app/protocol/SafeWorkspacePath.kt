/*
 * Resolves a relative path inside an absolute workspace root and rejects any result that escapes
 * it.
 */
package com.alteria.app.protocol

import java.nio.file.Paths

internal fun safeWorkspacePath(root: String, path: String): String {
    require(root.startsWith('/') && !path.startsWith('/') && '\u0000' !in path)
    val base = Paths.get(root).normalize()
    val resolved = base.resolve(path.ifBlank { "." }).normalize()
    // Checked after normalize, so for root "/w" the path "../x" becomes "/x" and fails;
    // Path.startsWith compares whole name elements.
    require(resolved.startsWith(base)) { "文件路径超出当前工作区" }
    return resolved.toString()
}
