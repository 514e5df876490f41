package com.alteria.app.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the app keeps across restarts. */
@kotlinx.serialization.Serializable
data class SavedState(
    val hosts: List<HostProfile> = emptyList(),
    val selectedId: String = "",
    val lastSessions: Map<String, String> = emptyMap(),
    val theme: String = "system",
    val autoConnect: Boolean = false,
    val remoteAccounts: List<RemoteAccount> = emptyList(),
)

/** Keeps [SavedState] as JSON in one file; a missing or unreadable file reads as the defaults. */
class SavedStore(private val file: File) {
    suspend fun read(): SavedState = withContext(Dispatchers.IO) {
        runCatching { WireJson.decodeFromString(SavedState.serializer(), file.readText()) }.getOrDefault(SavedState())
    }

    suspend fun write(state: SavedState) = withContext(Dispatchers.IO) {
        val temp = File(file.path + ".tmp")
        temp.writeText(WireJson.encodeToString(SavedState.serializer(), state))
        check(temp.renameTo(file)) { "无法保存设置" }
    }
}
