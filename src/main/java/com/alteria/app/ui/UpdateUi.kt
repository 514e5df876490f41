/*
 * Renders the app-update interface from one UpdateState: a compact status line with a single
 * action button, and a modal dialog showing the target version, changelog, download progress and
 * actions. Both composables hold no state of their own; every user action goes back to the caller
 * through a callback, so the caller owns all state changes. Labels and callbacks are chosen by
 * looking at the download state first and the check state second. The dialog composes only while
 * state.dialogVisible is true and state.target is non-null.
 */
package com.alteria.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.alteria.app.BuildConfig
import com.alteria.app.update.UpdateCheck
import com.alteria.app.update.UpdateDownload
import com.alteria.app.update.UpdateState
import java.util.Locale

/**
 * Inline summary of the last update check. Its one button either reopens the dialog through onShow
 * or starts a new check through onCheck.
 */
@Composable
fun UpdateStatus(
    state: UpdateState,
    onCheck: () -> Unit,
    onShow: () -> Unit,
) {
    // Idle maps to null, so no status line is drawn before the first check. A failed check shows
    // its own message text.
    val status = when (val value = state.check) {
        UpdateCheck.Idle -> null
        UpdateCheck.Checking -> "正在检查…"
        UpdateCheck.Unconfigured -> "更新服务暂未配置"
        is UpdateCheck.Current -> "已是最新版本"
        is UpdateCheck.Failed -> value.message
        is UpdateCheck.Available -> "发现新版本 ${value.info.versionName}"
    }
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Only a failed check is tinted with the error color; every other status uses the muted
        // variant color.
        status?.let {
            Text(
                text = it,
                color = if (state.check is UpdateCheck.Failed) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // While work is in progress, a package is ready or a newer version is known, pressing the
        // button reopens the dialog rather than checking again. In any other case, including after
        // a failure, it triggers onCheck.
        val showExisting = state.busy ||
            state.download is UpdateDownload.Ready ||
            state.check is UpdateCheck.Available
        // Disabled during Checking so that a second check cannot start while one is running.
        TextButton(
            onClick = if (showExisting) onShow else onCheck,
            enabled = state.check != UpdateCheck.Checking,
            contentPadding = PaddingValues(0.dp),
        ) {
            // Download states are tested before check states. For example, Available together with
            // Downloading shows the progress label rather than the "view update" label.
            Text(
                when {
                    state.download is UpdateDownload.Downloading ->
                        "查看下载进度"
                    state.download is UpdateDownload.Verifying ->
                        "正在校验…"
                    state.download is UpdateDownload.Ready -> "安装更新"
                    state.check is UpdateCheck.Available -> "查看更新"
                    state.check is UpdateCheck.Failed -> "重新检查"
                    else -> "检查更新"
                },
            )
        }
    }
}

@Composable
fun UpdateDialog(
    state: UpdateState,
    onDismiss: () -> Unit,
    onLater: () -> Unit,
    onIgnore: () -> Unit,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onInstall: () -> Unit,
    onRelease: () -> Unit,
) {
    // Nothing is shown unless the dialog is visible and there is a target version.
    val info = state.target?.takeIf { state.dialogVisible } ?: return
    // The outer density is captured here so it can convert the window's pixel height and also be
    // handed on inside the dialog.
    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current
    // containerSize is in pixels, so it is converted to dp before the dp arithmetic below.
    val windowHeightDp = with(density) {
        windowInfo.containerSize.height.toDp()
    }
    // Keep a margin around the dialog, but never shrink it below 240dp.
    val dialogMaxHeight = (windowHeightDp - 64.dp).coerceAtLeast(240.dp)
    // usePlatformDefaultWidth = false lets the Surface modifiers set the width: full width minus
    // 24dp on each side, capped at 560dp.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Provides the density captured outside the dialog, so sizes inside the dialog window use
        // the same value that dialogMaxHeight was computed with.
        CompositionLocalProvider(LocalDensity provides density) {
            Surface(
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .heightIn(max = dialogMaxHeight),
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A forced update gets a different heading from an optional one.
                    Text(
                        text = if (info.force) "重要更新" else "发现新版本",
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    // Shows the installed build's version next to the target version.
                    Text(
                        text = "${BuildConfig.VERSION_NAME} → ${info.versionName}",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    info.publishedAt?.let {
                        Text(text = it, style = MaterialTheme.typography.bodySmall)
                    }
                    // weight(1f, fill = false) lets the changelog shrink inside the height-capped
                    // column and scroll within at most 220dp. This keeps the buttons below it on
                    // screen when the text is long.
                    if (info.changelog.isNotBlank()) {
                        Text(
                            text = info.changelog,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .heightIn(max = 220.dp)
                                .verticalScroll(rememberScrollState()),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Progress area. Each download state has its own display, and Idle draws
                    // nothing.
                    when (val download = state.download) {
                        is UpdateDownload.Downloading -> if (download.total > 0) {
                            // Remembered per download value, so the lambda is rebuilt only when
                            // the state object changes. Example: 5,242,880 of 10,485,760 bytes
                            // gives 0.5. coerceIn keeps the bar full if bytes ever exceeds total.
                            val progress = remember(download) {
                                {
                                    (download.bytes.toFloat() / download.total).coerceIn(0f, 1f)
                                }
                            }
                            LinearProgressIndicator(
                                progress = progress,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Text(
                                text = "${size(download.bytes)} / ${size(download.total)}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        } else {
                            // With no known total (zero or below), an indeterminate bar and only
                            // the downloaded size are shown.
                            LinearProgressIndicator(
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Text(
                                text = "已下载 ${size(download.bytes)}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        UpdateDownload.Verifying -> {
                            LinearProgressIndicator(
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Text("正在校验安装包…")
                        }
                        is UpdateDownload.Ready -> Text("安装包已就绪")
                        is UpdateDownload.Failed -> Text(
                            text = download.message,
                            color = MaterialTheme.colorScheme.error,
                        )
                        UpdateDownload.Idle -> Unit
                    }
                    // Optional extra message from the state, shown beneath the progress area
                    // whatever the download state is.
                    state.message?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Primary action for the current download state.
                    when (state.download) {
                        is UpdateDownload.Downloading -> OutlinedButton(
                            onClick = onCancel,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("取消下载") }
                        // A disabled placeholder, so the layout keeps a button while verification
                        // runs.
                        UpdateDownload.Verifying -> Button(
                            onClick = {},
                            modifier = Modifier.fillMaxWidth(),
                            enabled = false,
                        ) { Text("校验中…") }
                        is UpdateDownload.Ready -> Button(
                            onClick = onInstall,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.awaitingPermission,
                        ) { Text("安装更新") }
                        else -> Button(
                            onClick = if (info.apkUrl != null) {
                                // Idle and Failed reach this branch. A download is offered only
                                // when the target has an APK URL; otherwise the release page is
                                // opened.
                                onDownload
                            } else {
                                onRelease
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // After a failure the label reads as a retry, while the callback still
                            // follows apkUrl as above.
                            Text(
                                when {
                                    state.download is UpdateDownload.Failed ->
                                        "重新下载"
                                    info.apkUrl != null -> "下载更新"
                                    else -> "打开发布页"
                                },
                            )
                        }
                    }
                    // Bottom row. The optional ignore action is on the left and the close action
                    // on the right.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Ignoring the version is offered only while no download is under way or
                        // finished. Otherwise a spacer keeps the close button pushed to the right.
                        if (state.download == UpdateDownload.Idle) {
                            TextButton(
                                onClick = onIgnore,
                            ) { Text("忽略此版本") }
                        } else {
                            // The spacer's weight fills the row's free width, pushing the close
                            // button to the far end.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                        // With nothing in progress and no ready package, the button defers the
                        // update via onLater. Otherwise it only closes the dialog, the same as
                        // onDismissRequest.
                        TextButton(
                            onClick = if (
                                !state.busy &&
                                state.download !is UpdateDownload.Ready
                            ) {
                                onLater
                            } else {
                                onDismiss
                            },
                        ) {
                            Text(
                                if (!state.busy && state.download !is UpdateDownload.Ready) {
                                    "稍后"
                                } else {
                                    "关闭"
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Formats bytes as mebibytes with one decimal: 1,572,864 gives "1.5 MB". Locale.ROOT keeps the
 * decimal separator a dot whatever the device locale is.
 */
private fun size(bytes: Long): String =
    String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0)
