/*
 * Builds the Compose screen for pairing with, and reconnecting to, Rove remote hosts. Saved hosts
 * with the Rove transport are listed for one-tap connect or removal. A new host comes from an
 * invitation, either scanned or pasted, which RoveInvitation.parse must accept before a dialog
 * shows its name, server and identity fingerprint. Confirming hands the raw invitation text and
 * the chosen agent to the view model, whose DeckState then drives the progress view through
 * rovePairing and rovePhoneFingerprint.
 */
package com.alteria.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import com.alteria.app.DeckState
import com.alteria.app.DeckViewModel
import com.alteria.app.data.AgentKind
import com.alteria.app.data.HostProfile
import com.alteria.app.data.Transport
import com.alteria.app.remote.RoveInvitation
import com.alteria.app.remote.roveFingerprint

@Composable fun RovePage(s: DeckState, vm: DeckViewModel, onBack: () -> Unit, onConnected: () -> Unit) {
    // Of these local values, only the agent choice survives activity recreation; the invitation
    // text, the parsed invitation, the host pending removal and the scanner flag reset.
    var link by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf<RoveInvitation?>(null) }
    var agent by rememberSaveable { mutableStateOf(AgentKind.CODEX) }
    var forget by remember { mutableStateOf<HostProfile?>(null) }
    var scanning by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // This launcher runs only when the camera permission is not already granted. A grant opens the
    // scanner, and a denial reports an error suggesting the invitation be pasted instead.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) scanning = true else vm.reportError("相机权限未开启，也可以粘贴 Mac 配对邀请")
    }
    // Leaving the page for any reason cancels a pairing still in flight, so the request cannot
    // outlive the screen that shows its progress.
    DisposableEffect(Unit) { onDispose { vm.cancelRovePair() } }
    // Leave the page once a Rove remote host is connected.
    LaunchedEffect(s.connected) { if (s.connected && s.host?.transport == Transport.ROVE_REMOTE) onConnected() }
    Column(Modifier.fillMaxSize().imePadding()) {
        PageHeader("Rove Remote", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            s.error?.let { ErrorBanner(it, vm::clearError) }
            // Tapping a saved host navigates away at once, without waiting for s.connected. Taps
            // are disabled while a pairing runs.
            s.saved.hosts.filter { it.transport == Transport.ROVE_REMOTE }.forEach { host ->
                ListItem(headlineContent = { Text(host.displayName) }, supportingContent = { Text(host.endpoint) }, modifier = Modifier.clickable(enabled = !s.rovePairing) { vm.connect(host); onConnected() }, leadingContent = { Icon(Icons.Default.Computer, null) }, trailingContent = { IconButton({ forget = host }) { Icon(Icons.Default.Delete, null) } })
            }
            if (s.rovePairing) {
                // A blank phone fingerprint means the request has not been answered yet. Once the
                // view model fills it in, the user must compare it on the Mac and approve.
                LinearProgressIndicator(Modifier.fillMaxWidth()); Text(if (s.rovePhoneFingerprint.isBlank()) "正在请求配对…" else "等待 Mac 批准", style = MaterialTheme.typography.titleMedium)
                if (s.rovePhoneFingerprint.isNotBlank()) {
                    Text("在 Mac 的 Rove Host 中核对此手机指纹并批准。"); SelectionContainer { Text(s.rovePhoneFingerprint, fontFamily = FontFamily.Monospace) }
                }
                OutlinedButton({ vm.cancelRovePair() }, Modifier.fillMaxWidth()) { Text("取消配对") }
            } else {
                // The permission is checked first, so the system prompt appears only when it is
                // needed.
                OutlinedButton({ if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) scanning = true else cameraPermission.launch(Manifest.permission.CAMERA) }, Modifier.fillMaxWidth().height(52.dp)) { Icon(Icons.Default.QrCode, null); Spacer(Modifier.width(8.dp)); Text("扫描 Rove Host 二维码") }
                Field("Mac 配对邀请", link, "rove://pair?data=…", { link = it })
                // Any kind other than CODEX is labelled DSH. The selection is used only when the
                // confirmation dialog calls pairRove.
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) { AgentKind.entries.forEachIndexed { i, kind -> SegmentedButton(agent == kind, { agent = kind }, SegmentedButtonDefaults.itemShape(i, 2)) { Text(if (kind == AgentKind.CODEX) "Codex" else "DSH") } } }
                // Parsing here only validates the text and opens the confirmation dialog; nothing
                // is sent yet. A failure shows the exception message, or a fallback text when it
                // has none.
                Button({ runCatching { RoveInvitation.parse(link) }.onSuccess { invite = it }.onFailure { vm.reportError(it.message ?: "邀请无效") } }, Modifier.fillMaxWidth().height(52.dp), enabled = link.isNotBlank()) { Text("核对 Mac 身份") }
                Text("打开 Mac 上的 Rove Host，扫描配对二维码。", style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(16.dp))
        }
    }
    // A scanned payload closes the scanner first. Only a payload that parses replaces the link
    // field, so the text later sent matches the invitation the dialog shows.
    if (scanning) RoveScanner({ scanning = false }) { raw -> scanning = false; runCatching { RoveInvitation.parse(raw) }.onSuccess { link = raw; invite = it }.onFailure { vm.reportError(it.message ?: "请扫描 Rove Host 的配对二维码") } }
    // Confirming copies link before clearing the field, then pairs with that raw text rather than
    // the parsed invitation. Dismissing keeps the text for another try. The fingerprint shown is
    // derived from the invitation's identity by roveFingerprint.
    invite?.let { v -> AlertDialog({ invite = null }, { TextButton({ invite = null; val raw = link; link = ""; vm.pairRove(raw, agent) }) { Text("继续请求") } }, dismissButton = { TextButton({ invite = null }) { Text("取消") } }, title = { Text("核对 Mac 身份") }, text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { Text(v.name); Text(v.server); Text("请与 Mac 显示的 Host 指纹核对。"); SelectionContainer { Text(roveFingerprint(v.identity), fontFamily = FontFamily.Monospace) } } }) }
    // The host is removed only through the confirm button; tapping outside the dialog or
    // cancelling leaves it saved.
    forget?.let { host -> AlertDialog({ forget = null }, { TextButton({ vm.forgetRove(host); forget = null }) { Text("忘记") } }, dismissButton = { TextButton({ forget = null }) { Text("取消") } }, title = { Text("忘记此 Host？") }, text = { Text("同时删除本机保存的 Host 身份与移动身份。") }) }
}
