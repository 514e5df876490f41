/*
 * Builds the whole app UI from one DeckState and sends every user action to DeckViewModel. DeckApp
 * picks a single screen from the state and a locally saved page name, lays the host-trust dialog
 * and the update dialog over it, and wraps most screens in Page, which adds an optional header and
 * the shared error banner. Pages keep their own edit state, such as a host being edited, a message
 * draft or dialog targets, and pass it to the view model only when the user confirms. The state
 * passed in is the only source of what is shown; nothing here changes it directly.
 */
package com.alteria.app.ui

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alteria.app.DeckState
import com.alteria.app.DeckViewModel
import com.alteria.app.data.AgentKind
import com.alteria.app.data.AgentSession
import com.alteria.app.data.Approval
import com.alteria.app.data.HostProfile
import com.alteria.app.data.QuestionAnswer
import com.alteria.app.data.Transport
import com.alteria.app.data.sessionGroups

/** The app's screens; which one shows follows the state and the page chosen on the home screen. */
@Composable
fun DeckApp(s: DeckState, vm: DeckViewModel) {
    // One of "home", "remote", "rove" or "settings"; saved so it survives configuration changes.
    var page by rememberSaveable { mutableStateOf("home") }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
            val editing = s.editing
            // Branches are tried in order, so an editor wins over any page: while editing is
            // non-null, page == "settings" still shows HostEditor, and the home page shows only
            // when no host is connected.
            when {
                !s.loaded -> LinearProgressIndicator(Modifier.fillMaxWidth())
                editing != null -> HostEditor(s, vm, editing)
                page == "remote" -> RemotePage(s, vm) { page = "home" }
                // Both of RovePage's callbacks lead back to the home screen.
                page == "rove" -> RovePage(s, vm, { page = "home" }, { page = "home" })
                page == "settings" -> SettingsPage(s, vm) { page = "home" }
                // A host with an open session shows that session; a host without one shows the
                // session list.
                s.hostId.isNotEmpty() && s.current != null -> SessionPage(s, vm, s.current)
                s.hostId.isNotEmpty() -> SessionsPage(s, vm) { page = "settings" }
                else -> HomePage(s, vm) { page = it }
            }
            // The trust prompt is drawn over whatever screen is showing; dismissing it by tapping
            // outside counts as rejecting the fingerprint.
            s.trust?.let { trust ->
                AlertDialog(
                    onDismissRequest = vm::rejectTrust,
                    confirmButton = { TextButton(vm::acceptTrust) { Text("信任并继续") } },
                    dismissButton = { TextButton(vm::rejectTrust) { Text("取消") } },
                    title = { Text("核对 SSH 主机指纹") },
                    text = { Column { Text("${trust.host.sshHost}:${trust.host.sshPort}"); SelectionContainer { Text(trust.actualFingerprint, fontFamily = FontFamily.Monospace) } } },
                )
            }
            // Precondition: the composition must be hosted in an Activity, otherwise this cast
            // throws.
            val activity = LocalContext.current as Activity
            val updates = vm.updates
            // Collection pauses while the lifecycle is below STARTED.
            val update by updates.state.collectAsStateWithLifecycle()
            // An automatic check's startup prompt waits until no editor or trust dialog is open.
            val eligible = editing == null && s.trust == null
            // Keyed on both values, so when the editor or trust dialog closes, eligible turns true
            // and the check runs again.
            LaunchedEffect(update.startupCandidate, eligible) { updates.maybePresent(eligible) }
            // Install and open-release need the Activity, so they close over it; the other actions
            // go straight to the updater.
            UpdateDialog(update, updates::dismiss, updates::later, updates::ignore, updates::download, updates::cancelDownload, { updates.install(activity) }, { updates.openRelease(activity) })
        }
    }
}

/**
 * Shared layout: the header appears only when onBack is given, and the error banner sits above the
 * page content inside the same weighted column.
 */
@Composable
private fun Page(title: String, onBack: (() -> Unit)?, s: DeckState, vm: DeckViewModel, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        if (onBack != null) PageHeader(title, onBack)
        Column(Modifier.weight(1f).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Dismissing the banner clears the error in the view model, which hides it on every
            // page.
            s.error?.let { ErrorBanner(it, vm::clearError) }
            content()
        }
    }
}

@Composable
private fun HomePage(s: DeckState, vm: DeckViewModel, open: (String) -> Unit) {
    // Home draws its own title row with a settings button and passes a null back action to Page,
    // so no PageHeader is added.
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("主机", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton({ open("settings") }) { Icon(Icons.Default.Settings, "设置") }
        }
        Page("", null, s, vm) {
            // With no hosts, the message appears above an empty list.
            if (s.saved.hosts.isEmpty()) Text("还没有保存的主机", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // fill = false lets the list be only as tall as its hosts, yet still shrink and scroll
            // rather than push the buttons below off screen.
            LazyColumn(Modifier.weight(1f, fill = false)) {
                // Host ids act as list keys, so they must be unique; a duplicate key makes
                // LazyColumn throw.
                items(s.saved.hosts, key = { it.id }) { host ->
                    ListItem(
                        headlineContent = { Text(host.displayName) },
                        supportingContent = { Text(host.subtitle) },
                        modifier = Modifier.clickable { vm.connect(host) },
                        trailingContent = {
                            Row {
                                IconButton({ vm.editHost(host) }) { Icon(Icons.Default.Edit, "编辑") }
                                IconButton({ vm.deleteHost(host) }) { Icon(Icons.Default.Delete, "删除") }
                            }
                        },
                    )
                }
            }
            // A null host asks the view model to start a new host instead of editing one.
            Button({ vm.editHost(null) }, Modifier.fillMaxWidth()) { Text("添加主机") }
            OutlinedButton({ open("remote") }, Modifier.fillMaxWidth()) { Text("Remote") }
            OutlinedButton({ open("rove") }, Modifier.fillMaxWidth()) { Text("Rove Remote") }
        }
    }
}

@Composable
private fun <T> Choice(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    // Each option is shown selected by equality with selected; itemShape(i, size) rounds only the
    // outer ends of the row.
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        options.forEachIndexed { i, option ->
            SegmentedButton(option == selected, { onSelect(option) }, SegmentedButtonDefaults.itemShape(i, options.size)) { Text(label(option)) }
        }
    }
}

@Composable
private fun HostEditor(s: DeckState, vm: DeckViewModel, initial: HostProfile) {
    // A local copy of the host: edits stay here until Save or Test, and it resets when a different
    // initial host arrives.
    var p by remember(initial) { mutableStateOf(initial) }
    // The title depends on whether the id already exists among the saved hosts.
    Page(if (s.saved.hosts.any { it.id == p.id }) "编辑主机" else "添加主机", vm::closeEditor, s, vm) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Field("名称", p.name) { p = p.copy(name = it) }
            Choice(AgentKind.entries, p.agent, { it.label }) { p = p.copy(agent = it) }
            Choice(listOf(Transport.SSH, Transport.DIRECT), p.transport, { if (it == Transport.SSH) "SSH" else "直连" }) { p = p.copy(transport = it) }
            // Switching transport only hides the other fields; their values stay in p and are
            // saved with it.
            if (p.transport == Transport.SSH) {
                Field("SSH 主机", p.sshHost) { p = p.copy(sshHost = it) }
                // Input that is not a number becomes 0: clearing the field stores 0 and shows "0",
                // and typing "22a" also gives 0.
                Field("SSH 端口", p.sshPort.toString()) { p = p.copy(sshPort = it.toIntOrNull() ?: 0) }
                Field("用户名", p.username) { p = p.copy(username = it) }
                Field("密码", p.password) { p = p.copy(password = it) }
                Field("私钥", p.privateKey) { p = p.copy(privateKey = it) }
                Field("启动命令", p.command) { p = p.copy(command = it) }
                Field("工作目录", p.cwd) { p = p.copy(cwd = it) }
            } else {
                Field("连接地址", p.endpoint, "http://") { p = p.copy(endpoint = it) }
                Field("令牌", p.token) { p = p.copy(token = it) }
            }
            if (s.testing) LinearProgressIndicator(Modifier.fillMaxWidth())
            s.notice?.let { Text(it) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Test uses the unsaved edits in p and is disabled while a test runs.
            OutlinedButton({ vm.testHost(p) }, Modifier.weight(1f), enabled = !s.testing) { Text("测试") }
            Button({ vm.saveHost(p) }, Modifier.weight(1f)) { Text("保存") }
        }
    }
}

@Composable
private fun SessionsPage(s: DeckState, vm: DeckViewModel, openSettings: () -> Unit) {
    // Dialog targets for the menus in each row; a non-null value opens the matching dialog at the
    // end of this page.
    val renaming = remember { mutableStateOf<AgentSession?>(null) }
    val archiving = remember { mutableStateOf<AgentSession?>(null) }
    var directory by remember { mutableStateOf("") }
    // The page's back action disconnects from the host.
    Page(s.host?.displayName.orEmpty(), vm::disconnect, s, vm) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(s.progress, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
            IconButton(openSettings) { Icon(Icons.Default.Settings, "设置") }
        }
        if (s.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("已归档", Modifier.weight(1f))
            // Toggling switches the list between active and archived sessions.
            Switch(s.archived, vm::showArchived)
        }
        LazyColumn(Modifier.weight(1f)) {
            // For each group a header item is added, followed by its sessions.
            sessionGroups(s.workspaces, s.sessions).forEach { group ->
                item(key = "workspace:" + group.workspace.id) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A workspace with a blank title is shown as "其他".
                        Text(group.workspace.title.ifBlank { "其他" }, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                        // A new session is offered only while connected and when the workspace has
                        // a working directory.
                        if (s.connected && group.workspace.cwd.isNotBlank()) TextButton({ vm.newSession(group.workspace, group.workspace.cwd) }) { Text("新会话") }
                    }
                }
                val list = group.sessions
                // Built once per group and reused for each index of that group's list.
                val content = SessionItemContent(list, s, vm::openSession, renaming, archiving)
                // The index-based items overload: count, key and content type are derived from
                // list, and the content gets the item scope and index.
                items(list.size, SessionItemsKey(list) { group.workspace.id + "/" + it.id }, SessionItemsContentType(list) { "session" }) { content(this, it) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { Field("目录", directory, "/") { directory = it } }
            // Creates a session in the typed directory without a workspace; disabled while
            // disconnected or when the directory is blank.
            TextButton({ vm.newSession(null, directory) }, enabled = s.connected && directory.isNotBlank()) { Text("新会话") }
        }
    }
    // The draft title is remembered per session, so opening the dialog for another session starts
    // from that session's title.
    renaming.value?.let { session ->
        var title by remember(session) { mutableStateOf(session.title) }
        AlertDialog({ renaming.value = null }, { TextButton({ vm.rename(session, title); renaming.value = null }) { Text("保存") } },
            dismissButton = { TextButton({ renaming.value = null }) { Text("取消") } }, title = { Text("重命名会话") }, text = { Field("标题", title) { title = it } })
    }
    archiving.value?.let { session ->
        AlertDialog({ archiving.value = null }, { TextButton({ vm.archive(session, !s.archived); archiving.value = null }) { Text(if (s.archived) "取消归档" else "归档") } },
            dismissButton = { TextButton({ archiving.value = null }) { Text("取消") } }, title = { Text(session.title) })
    }
}

@Composable
private fun SessionPage(s: DeckState, vm: DeckViewModel, session: AgentSession) {
    // Tab index: 0 chat, 1 files, anything else terminals; saved across configuration changes.
    var tab by rememberSaveable { mutableStateOf(0) }
    Page(session.title, vm::closeSession, s, vm) {
        // Opening the Files tab loads the root path "" only while no files are listed.
        TabRow(tab) { listOf("对话", "文件", "终端").forEachIndexed { i, t -> Tab(tab == i, { tab = i; if (i == 1 && s.files.isEmpty()) vm.listFiles("") }, text = { Text(t) }) } }
        Box(Modifier.weight(1f)) {
            when (tab) {
                0 -> Chat(s, vm, session)
                1 -> Files(s, vm)
                else -> Terminals(s, vm)
            }
        }
    }
}

@Composable
private fun Chat(s: DeckState, vm: DeckViewModel, session: AgentSession) {
    // Cancelling the picker returns an empty list, which is ignored.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { if (it.isNotEmpty()) vm.importAttachments(it) }
    var models by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (s.opening) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled while older messages are loading, so one tap starts only one load.
            if (s.olderAvailable) item { TextButton(vm::loadOlder, enabled = !s.olderLoading) { Text("加载更早的消息") } }
            items(s.items, key = { it.id }) { item ->
                Column {
                    Text(item.title.ifBlank { item.role }, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                    // A streaming message gets " …" appended to show it is still arriving.
                    SelectionContainer { Text(item.text + if (item.streaming) " …" else "") }
                }
            }
            // Only approvals for this session are shown; the "approval:" prefix keeps their keys
            // apart from message keys.
            items(s.approvals.filter { it.sessionId == session.id }, key = { "approval:" + it.id }) { ApprovalCard(it, s, vm) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (session.running) StatusDot(true)
            Box {
                // Disabled until models are known; without a chosen model the label reads "模型".
                TextButton({ models = true }, enabled = s.models.isNotEmpty()) { Text(s.model?.label ?: "模型") }
                DropdownMenu(models, { models = false }) { s.models.forEach { m -> DropdownMenuItem({ Text(m.label) }, { vm.chooseModel(m); models = false }) } }
            }
        }
        // Tapping an attachment chip removes it from the draft.
        s.draft.attachments.forEach { a -> InputChip(true, { vm.removeAttachment(a) }, { Text(a.name) }, trailingIcon = { Icon(Icons.Default.Delete, "移除") }) }
        if (s.uploading) LinearProgressIndicator(Modifier.fillMaxWidth())
        Field("消息", s.draft.text, "", vm::setDraftText)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (s.capabilities.attachments) OutlinedButton({ pick.launch("*/*") }) { Text("附件") }
            if (session.running) OutlinedButton(vm::stop) { Text("停止") }
            // Sending is disabled while the view model is busy.
            Button(vm::send, Modifier.weight(1f), enabled = !s.busy) { Text("发送") }
        }
    }
}

@Composable
private fun ApprovalCard(approval: Approval, s: DeckState, vm: DeckViewModel) {
    // Starts with an empty QuestionAnswer per question id and resets when a different approval id
    // arrives.
    var answers by remember(approval.id) { mutableStateOf(approval.questions.associate { it.id to QuestionAnswer() }) }
    // While this approval is being answered, both buttons are disabled.
    val busy = approval.id in s.answering
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(approval.title, style = MaterialTheme.typography.titleSmall)
            if (approval.detail.isNotBlank()) Text(approval.detail, fontFamily = FontFamily.Monospace)
            approval.questions.forEach { q ->
                val answer = answers[q.id] ?: QuestionAnswer()
                Text(q.text)
                q.options.forEach { option ->
                    FilterChip(option in answer.selected, {
                        // A selected option is removed; otherwise a multiple-choice question adds
                        // it and a single-choice one replaces the rest: with options A and B and A
                        // selected, tapping B gives [A, B] if multiple, else [B].
                        val selected = if (option in answer.selected) answer.selected - option else if (q.multiple) answer.selected + option else listOf(option)
                        answers = answers + (q.id to answer.copy(selected = selected))
                    }, { Text(option) })
                }
                Field("补充", answer.custom) { answers = answers + (q.id to answer.copy(custom = it)) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rejecting also passes the answers gathered so far.
                OutlinedButton({ vm.answer(approval, false, answers) }, enabled = !busy) { Text("拒绝") }
                // With no questions this is a plain allow; otherwise it submits the answers.
                Button({ vm.answer(approval, true, answers) }, enabled = !busy) { Text(if (approval.questions.isEmpty()) "允许" else "提交") }
            }
        }
    }
}

@Composable
private fun Files(s: DeckState, vm: DeckViewModel) {
    val contents = s.fileContents
    // A null URI means the user cancelled the save dialog, and nothing is exported.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri -> uri?.let(vm::export) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (s.filesLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (contents != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(contents.name, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                // The file's own name is offered as the default document name.
                TextButton({ export.launch(contents.name) }) { Text("导出") }
                TextButton(vm::closeFile) { Text("关闭") }
            }
            // Bytes are decoded as UTF-8; invalid sequences show as replacement characters instead
            // of failing.
            SelectionContainer(Modifier.weight(1f).verticalScroll(rememberScrollState())) { Text(contents.bytes.decodeToString(), fontFamily = FontFamily.Monospace) }
        } else {
            // filePath has no leading slash, so one is added for display and the root shows as
            // "/".
            Text("/" + s.filePath, fontFamily = FontFamily.Monospace)
            LazyColumn(Modifier.weight(1f)) {
                // Goes to the parent: "src/main" becomes "src", and "src" becomes "" (the root);
                // hidden at the root.
                if (s.filePath.isNotEmpty()) item { ListItem({ Text("..") }, Modifier.clickable { vm.listFiles(s.filePath.substringBeforeLast('/', "")) }) }
                // Directories are marked with a trailing "/"; tapping one lists it, tapping a file
                // opens it.
                items(s.files, key = { it.path }) { f ->
                    ListItem({ Text(if (f.directory) f.name + "/" else f.name) }, Modifier.clickable { if (f.directory) vm.listFiles(f.path) else vm.openFile(f.path) })
                }
            }
        }
    }
}

@Composable
private fun Terminals(s: DeckState, vm: DeckViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Disabled while a terminal operation is in flight.
        Button(vm::createTerminal, enabled = !s.terminalBusy) { Text("新终端") }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(s.currentTerminals, key = { it.id }) { t ->
                var input by remember(t.id) { mutableStateOf("") }
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(t.title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                            TextButton({ vm.closeTerminal(t.id) }) { Text("关闭") }
                        }
                        SelectionContainer { Text(t.text, fontFamily = FontFamily.Monospace) }
                        // Input is offered only for active terminals.
                        if (t.active) Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) { Field("输入", input) { input = it } }
                            // A newline is appended so the line runs; the input is cleared only
                            // after a successful write for the current draft, so after a failure
                            // the text stays.
                            TextButton({ vm.writeTerminal(t.id, input + "\n") { input = "" } }) { Text("发送") }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SettingsPage(s: DeckState, vm: DeckViewModel, onBack: () -> Unit) {
    val update by vm.updates.state.collectAsStateWithLifecycle()
    Page("设置", onBack, s, vm) {
        Text("主题")
        // The label map covers exactly the three options; a saved theme outside them leaves no
        // segment selected.
        Choice(listOf("system", "light", "dark"), s.saved.theme, { mapOf("system" to "跟随系统", "light" to "浅色", "dark" to "深色").getValue(it) }, vm::setTheme)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("启动时自动连接", Modifier.weight(1f))
            // Builds the setter for the view model and applies the new switch value.
            Switch(s.saved.autoConnect, { SettingsAutoConnectSetter(vm)(it) })
        }
        // Disconnects, then goes back to the previous page.
        if (s.connected) OutlinedButton({ SettingsDisconnectAction(vm)(); onBack() }, Modifier.fillMaxWidth()) { Text("断开连接") }
        // One action starts an update check; the other shows the updater's dialog.
        UpdateStatus(update, { vm.updates.check() }, { SettingsUpdaterShow(vm.updates)() })
    }
}
