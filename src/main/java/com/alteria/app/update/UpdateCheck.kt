/*
 * Lists the states of an update check: idle, checking, unconfigured, failed with a message,
 * current with a version, or available.
 */
package com.alteria.app.update

sealed interface UpdateCheck {
    data object Idle : UpdateCheck
    data object Checking : UpdateCheck
    data object Unconfigured : UpdateCheck
    data class Failed(val message: String) : UpdateCheck
    data class Current(val version: String) : UpdateCheck
    data class Available(val info: UpdateInfo) : UpdateCheck
}
