package com.alteria.app.data

/** A pending approval or set of questions for a session. */
data class Approval(
    val id: String,
    val sessionId: String,
    val title: String,
    val detail: String,
    val kind: String = "approval",
    val questions: List<Question> = emptyList(),
)
