package com.alteria.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import com.alteria.app.DeckState
import com.alteria.app.DeckViewModel
import com.alteria.app.data.AgentKind
import com.alteria.app.remote.identityFingerprint

@Composable fun RemotePage(s: DeckState, vm: DeckViewModel, onBack: () -> Unit) {
    var server by remember { mutableStateOf(s.remoteServer) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var signOut by remember { mutableStateOf(false) }
    val account = s.remoteAccount
    val uri = LocalUriHandler.current
    // Signed out, the server's login providers are loaded; signed in, the account's hosts.
    LaunchedEffect(s.remoteServer, account?.deviceId) { if (account == null) vm.loadRemoteProviders() else vm.loadRemoteHosts() }
    Column(Modifier.fillMaxSize().imePadding()) {
        PageHeader("Remote", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            s.error?.let { ErrorBanner(it, vm::clearError) }
            if (s.remoteBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
            Field("Remote 服务", server, "https://…", { server = it })
            OutlinedButton({ vm.setRemoteServer(server) }, Modifier.fillMaxWidth(), enabled = server.isNotBlank() && server != s.remoteServer) { Text("使用此服务") }
            val login = s.remoteLogin
            if (account == null && login != null) {
                // The sign-in link is shown as a QR code for another device and can be opened here in the browser.
                Text("扫描二维码或在浏览器中打开链接完成登录", style = MaterialTheme.typography.titleMedium)
                QrCode(login.url, Modifier.size(240.dp).align(Alignment.CenterHorizontally))
                SelectionContainer { Text(login.url, fontFamily = FontFamily.Monospace) }
                Button({ uri.openUri(login.url) }, Modifier.fillMaxWidth()) { Text("在浏览器中打开") }
                OutlinedButton(vm::cancelRemoteLogin, Modifier.fillMaxWidth()) { Text("取消登录") }
            } else if (account == null) {
                s.remoteProviders.forEach { provider ->
                    OutlinedButton({ vm.remoteBrowserLogin(provider) }, Modifier.fillMaxWidth().height(52.dp), enabled = !s.remoteBusy) { Icon(Icons.Default.QrCode, null); Spacer(Modifier.width(8.dp)); Text(provider.name) }
                }
                Field("邮箱", email, "name@example.com", { email = it })
                OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                Button({ vm.remoteEmailLogin(email, password); password = "" }, Modifier.fillMaxWidth().height(52.dp), enabled = email.isNotBlank() && password.isNotEmpty() && !s.remoteBusy) { Text("登录") }
            } else {
                Text("已登录：${account.account}", style = MaterialTheme.typography.titleMedium)
                // The agent chosen here is saved with the next host whose identity is confirmed.
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) { AgentKind.entries.forEachIndexed { i, kind -> SegmentedButton(s.remoteAgent == kind, { vm.setRemoteAgent(kind) }, SegmentedButtonDefaults.itemShape(i, AgentKind.entries.size)) { Text(if (kind == AgentKind.CODEX) "Codex" else "DSH") } } }
                ListItem(headlineContent = { Text("主机", style = MaterialTheme.typography.titleMedium) }, trailingContent = { IconButton(vm::loadRemoteHosts, enabled = !s.remoteBusy) { Icon(Icons.Default.Refresh, "刷新") } })
                if (s.remoteHosts.isEmpty() && !s.remoteBusy) Text("此账号下还没有主机", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Tapping a host fetches its identity key and opens the confirmation below.
                s.remoteHosts.forEach { host ->
                    ListItem(headlineContent = { Text(host.name) }, supportingContent = { Text("${host.platform} · ${if (host.online) "在线" else "离线"}") }, leadingContent = { Icon(Icons.Default.Computer, null) },
                        modifier = Modifier.clickable(enabled = !s.remoteBusy) { vm.checkRemoteHost(host) })
                }
                OutlinedButton({ signOut = true }, Modifier.fillMaxWidth()) { Text("退出登录") }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
    s.remoteTrust?.let { host -> AlertDialog(vm::rejectRemoteTrust, { TextButton(vm::acceptRemoteTrust) { Text("信任并保存") } }, dismissButton = { TextButton(vm::rejectRemoteTrust) { Text("取消") } }, title = { Text("核对主机身份") }, text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { Text(host.name); Text("请与主机上显示的身份指纹核对。"); SelectionContainer { Text(identityFingerprint(host.identity), fontFamily = FontFamily.Monospace) } } }) }
    if (signOut) AlertDialog({ signOut = false }, { TextButton({ signOut = false; vm.signOutRemote() }) { Text("退出") } }, dismissButton = { TextButton({ signOut = false }) { Text("取消") } }, title = { Text("退出 Remote 账号？") }, text = { Text("本机设备将被注销，已保存的 Remote 主机需重新登录后才能连接。") })
}

/** [text] as a QR code, black modules on white, with the encoder's quiet zone. */
@Composable private fun QrCode(text: String, modifier: Modifier) {
    val matrix = remember(text) { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0) }
    Canvas(modifier.background(Color.White)) {
        val cell = size.minDimension / matrix.width
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
    }
}
