/*
 * Turns recorded event JSON into the ordered list of chat items shown for a session. Items are
 * keyed in a LinkedHashMap, so a later record with the same key replaces the earlier one but keeps
 * its first position. A tool call and its result share the key "t-<callId>", which merges them
 * into one item.
 */
package com.alteria.app.protocol

import com.alteria.app.data.ChatItem
import com.alteria.app.data.b
import com.alteria.app.data.l
import com.alteria.app.data.o
import com.alteria.app.data.str
import kotlinx.serialization.json.JsonElement

internal object DshHistory {
    fun project(records: List<JsonElement>): List<ChatItem> {
        val items = LinkedHashMap<String, ChatItem>()
        for (record in records) {
            val event = record.o()["event"].o()
            val data = event["data"].o()
            val seq = event["seq"].l()
            when (event.str("type")) {
                "user/message" -> items["u-$seq"] = ChatItem("u-$seq", "user", DshClient.textParts(data["content"]))
                "assistant/message" -> {
                    // Keyed by turn and step, so repeated records for the same step overwrite
                    // rather than duplicate.
                    val id = "a-${data["turn"].l()}-${data["step"].l()}"
                    items[id] = ChatItem(id, "assistant", DshClient.textParts(data["message"].o()["content"]))
                }
                "tool/call" -> {
                    val id = "t-${data.str("callId")}"
                    items[id] = ChatItem(id, "tool", data.str("arguments"), data.str("name"), "inProgress")
                }
                "tool/result" -> {
                    val message = data["message"].o()
                    val id = "t-${message.str("toolCallId")}"
                    // A result with no earlier call starts from a placeholder item with empty
                    // text.
                    val old = items[id] ?: ChatItem(id, "tool", "", "工具结果")
                    items[id] = old.copy(
                        text = old.text + "\n" + DshClient.textParts(message["content"]),
                        status = if (message["isError"].b()) "failed" else "completed"
                    )
                }
            }
        }
        // A placeholder whose result content is empty ends up with text "\n", which is blank and
        // so is dropped.
        return items.values.filter { it.text.isNotBlank() }
    }
}
