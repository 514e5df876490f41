/*
 * Runs the in-app update flow: it asks a remote client for the latest build, decides whether to
 * prompt, downloads and verifies the package, and hands it to the system installer. Everything the
 * UI sees lives in one UpdateState flow, which each public method reads and replaces through copy.
 * Timing and user choices persist in shared preferences and are read back through preferences().
 * The usual order is foreground or check, then maybePresent or show, then download and install,
 * with resumed called when the screen returns from the install-permission settings.
 */
package com.alteria.app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.edit
import com.alteria.app.BuildConfig
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * canInstall defaults to the package manager's unknown-sources check and can be replaced, for
 * example by a fixed answer.
 */
class AppUpdater(
    private val context: Context,
    private val scope: CoroutineScope,
    private val client: UpdateClient = UpdateClient("https://updates.example", BuildConfig.DEBUG),
    private val canInstall: () -> Boolean = { context.packageManager.canRequestPackageInstalls() },
) {
    private val prefs = context.getSharedPreferences("rove_updates_v1", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(UpdateState())
    val state = _state.asStateFlow()
    // The check and install jobs are guarded through isActive, while a second download is blocked
    // by the busy state instead.
    private var checking: Job? = null
    private var downloading: Job? = null
    private var installing: Job? = null
    // This flag is held only in memory, so the startup prompt appears at most once for each
    // AppUpdater instance.
    private var startupShown = false
    private val directory = File(context.filesDir, "updates")

    // Keys that were never written read as 0, which the policy receives as-is.
    private fun preferences() =
        UpdatePreferences(
            lastAttempt = prefs.getLong("lastAttempt", 0),
            lastSuccess = prefs.getLong("lastSuccess", 0),
            checkedVersion = prefs.getInt("checkedVersion", 0),
            snoozedAt = prefs.getLong("snoozedAt", 0),
            ignoredVersion = prefs.getInt("ignoredVersion", 0),
        )

    // Automatic checks run silently (manual = false), and UpdatePolicy decides from the stored
    // timestamps whether one is due.
    fun foreground() {
        if (!client.configured) return
        val current = preferences()
        val now = System.currentTimeMillis()
        // 4 is the version code of this build.
        if (UpdatePolicy.shouldCheck(current, 4, now)) check(false)
    }

    fun check(manual: Boolean = true) {
        // While a download is running or an APK is ready, a manual check reopens the dialog
        // instead of replacing the target mid-download.
        if (_state.value.busy || _state.value.download is UpdateDownload.Ready) {
            if (manual) _state.update { it.copy(dialogVisible = true) }
            return
        }
        // A visible dialog with a target means the user is still deciding, so a new check must not
        // swap the target underneath it.
        if (_state.value.dialogVisible && _state.value.target != null) return
        if (checking?.isActive == true) return
        if (!client.configured) {
            _state.update { it.copy(check = UpdateCheck.Unconfigured) }
            return
        }
        checking = scope.launch {
            val now = System.currentTimeMillis()
            // The attempt is stored before the network call, so a request that fails is still
            // recorded; lastSuccess is written only after latest() returns.
            prefs.edit {
                putLong("lastAttempt", now)
                putInt("checkedVersion", 4)
            }
            _state.update { it.copy(check = UpdateCheck.Checking, message = null) }
            try {
                val latest = client.latest()
                prefs.edit { putLong("lastSuccess", System.currentTimeMillis()) }
                // A build that is not newer clears the target and any pending startup prompt.
                if (latest.versionCode <= 4) {
                    _state.update {
                        it.copy(
                            check = UpdateCheck.Current(BuildConfig.VERSION_NAME),
                            target = null,
                            download = UpdateDownload.Idle,
                            startupCandidate = null,
                            dialogVisible = false,
                        )
                    }
                    return@launch
                }
                // preferences() is read again here so the policy sees the lastAttempt just stored
                // and any snooze or ignored version.
                val prompt = UpdatePolicy.shouldRemind(
                    latest,
                    preferences(),
                    4,
                    System.currentTimeMillis(),
                )
                // Manual checks open the dialog directly. Automatic ones only park a
                // startupCandidate: with manual = false and prompt = true, the candidate is latest
                // and the dialog stays hidden until maybePresent shows it.
                _state.update {
                    it.copy(
                        check = UpdateCheck.Available(latest),
                        target = latest,
                        download = UpdateDownload.Idle,
                        startupCandidate = if (manual || !prompt) null else latest,
                        dialogVisible = manual,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the job ends cancelled instead of being reported as
                // a failed check.
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(check = UpdateCheck.Failed(e.message ?: "检查更新失败"))
                }
            }
        }
    }

    fun maybePresent(eligible: Boolean) {
        // The startup candidate is shown only when the caller allows it, it was not shown already,
        // and no dialog is open.
        if (!eligible || startupShown || _state.value.startupCandidate == null || _state.value.dialogVisible) return
        startupShown = true
        _state.update { it.copy(startupCandidate = null, dialogVisible = true) }
    }

    fun show() {
        if (_state.value.target == null) {
            check()
            return
        }
        _state.update { it.copy(dialogVisible = true) }
    }

    fun dismiss() {
        _state.update { it.copy(dialogVisible = false, startupCandidate = null) }
    }

    fun later() {
        // The snooze time feeds UpdatePolicy.shouldRemind on later checks.
        prefs.edit { putLong("snoozedAt", System.currentTimeMillis()) }
        dismiss()
    }

    fun ignore() {
        _state.value.target?.let { info ->
            prefs.edit { putInt("ignoredVersion", info.versionCode) }
        }
        dismiss()
    }

    fun download() {
        val target = _state.value.target ?: return
        if (_state.value.busy || _state.value.download is UpdateDownload.Ready) return
        if (target.apkUrl == null) return
        downloading = scope.launch {
            var partial: File? = null
            try {
                // A total of -1 marks the size as not yet known.
                _state.update { it.copy(download = UpdateDownload.Downloading(0, -1), message = null) }
                val file = withContext(Dispatchers.IO) {
                    if (!directory.isDirectory && !directory.mkdirs()) error("无法创建下载目录")
                    // A uniquely named .part file keeps an unfinished download apart from a
                    // finished .apk.
                    File.createTempFile("rove-${target.versionCode}-", ".part", directory)
                }
                partial = file
                var lastEmit = 0L
                client.download(target, file) { current, total ->
                    val now = System.currentTimeMillis()
                    // Progress is throttled to one state update per 100 ms plus the final one. The
                    // first callback always emits because lastEmit starts at 0; a callback 40 ms
                    // later is dropped, and one 120 ms later emits.
                    if (now - lastEmit >= 100 || current == total) {
                        lastEmit = now
                        _state.update { it.copy(download = UpdateDownload.Downloading(current, total)) }
                    }
                }
                _state.update { it.copy(download = UpdateDownload.Verifying) }
                // Validation runs before the rename, so a .apk name only ever appears on a file
                // that passed it.
                val ready = withContext(Dispatchers.IO) {
                    UpdateInstaller.validate(context, file, target)?.let { error(it) }
                    val final = File(directory, file.name.removeSuffix(".part") + ".apk")
                    if (!file.renameTo(final)) error("无法保存安装包")
                    final
                }
                // Clearing partial keeps the finally block from deleting the file that is now
                // Ready.
                partial = null
                _state.update { it.copy(download = UpdateDownload.Ready(ready, target)) }
            } catch (e: CancellationException) {
                // A cancelled download returns to Idle rather than Failed, so the user can simply
                // start again.
                _state.update { it.copy(download = UpdateDownload.Idle) }
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(download = UpdateDownload.Failed(e.message ?: "下载失败")) }
            } finally {
                // NonCancellable lets the temp-file delete run even while the job is being
                // cancelled.
                withContext(NonCancellable + Dispatchers.IO) {
                    partial?.delete()
                }
            }
        }
    }

    fun cancelDownload() {
        downloading?.cancel()
    }

    fun install(activity: Context) {
        // The file is verified again at install time because it may have been removed or changed
        // since the download finished.
        val ready = _state.value.download as? UpdateDownload.Ready ?: return
        if (installing?.isActive == true) return
        installing = scope.launch {
            var verified = false
            try {
                withContext(Dispatchers.IO) {
                    require(ready.file.isFile) { "安装包已移除，请重新下载" }
                    if (ready.info.sha256 != null && sha256(ready.file) != ready.info.sha256) {
                        throw IllegalArgumentException("安装包摘要已变化，请重新下载")
                    }
                    UpdateInstaller.validate(context, ready.file, ready.info)?.let { error(it) }
                }
                verified = true
                // Without the permission, the flow opens the system settings and stops; resumed
                // picks it up when the user returns.
                if (!canInstall()) {
                    _state.update { it.copy(awaitingPermission = true, message = "允许安装后返回 Rove 继续") }
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${context.packageName}"),
                        )
                    )
                    return@launch
                }
                _state.update { it.copy(awaitingPermission = false, message = null) }
                activity.startActivity(UpdateInstaller.intent(context, ready.file))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure before verification marks the download Failed and forces a new
                // download. A failure after it, such as the installer not opening, keeps Ready and
                // only sets a message.
                _state.update {
                    it.copy(
                        awaitingPermission = false,
                        download = if (verified) it.download else UpdateDownload.Failed(e.message ?: "安装包校验失败"),
                        message = if (verified) e.message ?: "无法打开安装器" else null,
                    )
                }
            }
        }
    }

    fun resumed(activity: Context) {
        // Only acts after install left to request permission, and clears the flag first so
        // repeated resumes don't loop.
        if (!_state.value.awaitingPermission) return
        _state.update { it.copy(awaitingPermission = false) }
        if (canInstall()) {
            install(activity)
        } else {
            _state.update { it.copy(message = "尚未允许安装，可稍后重试") }
        }
    }

    fun openRelease(activity: Context) {
        val url = _state.value.target?.releaseUrl ?: return
        // If no activity can handle the release link, a message is shown instead of the exception
        // propagating.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            _state.update { it.copy(message = "无法打开发布页") }
        }
    }

    // Cancels all three jobs before closing the client, so no coroutine keeps using it afterwards.
    fun close() {
        checking?.cancel()
        downloading?.cancel()
        installing?.cancel()
        client.close()
    }
}
