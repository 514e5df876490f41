package com.alteria.app.data

/** One rendered timeline row. */
data class ChatItem(
    val id: String,
    val role: String,
    val text: String,
    val title: String = "",
    val status: String = "",
    val streaming: Boolean = false,
)
