/*
 * Immutable snapshot of the update flow for the UI: check status, chosen target, download stage,
 * startup candidate, message and dialog/permission flags.
 */
package com.alteria.app.update

data class UpdateState(
    val check: UpdateCheck = UpdateCheck.Idle,
    val target: UpdateInfo? = null,
    val download: UpdateDownload = UpdateDownload.Idle,
    val startupCandidate: UpdateInfo? = null,
    val message: String? = null,
    val dialogVisible: Boolean = false,
    val awaitingPermission: Boolean = false,
) {
    /**
     * True only in the Downloading or Verifying stages; any other download state counts as not
     * busy.
     */
    val busy: Boolean get() = download is UpdateDownload.Downloading || download is UpdateDownload.Verifying
}
