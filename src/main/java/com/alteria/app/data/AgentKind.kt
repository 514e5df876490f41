/*
 * Lists two agent kinds, each carrying a readable label passed through its constructor.
 */
package com.alteria.app.data

enum class AgentKind(val label: String) {
    DSH("DeepSeek Harness"), CODEX("Codex")
}
