/*
 * Lists the states of fetching an update: idle, byte progress against a total, verifying, ready
 * with its file and info, or failed.
 */
package com.alteria.app.update

import java.io.File

sealed interface UpdateDownload {
    data object Idle : UpdateDownload
    data class Downloading(val bytes: Long, val total: Long) : UpdateDownload
    data object Verifying : UpdateDownload
    data class Ready(val file: File, val info: UpdateInfo) : UpdateDownload
    data class Failed(val message: String) : UpdateDownload
}
