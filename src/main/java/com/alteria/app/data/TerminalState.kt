/*
 * Immutable terminal snapshot; text defaults empty and active defaults to true.
 */
package com.alteria.app.data

data class TerminalState(
    val id: String,
    val title: String,
    val text: String = "",
    val active: Boolean = true,
)
