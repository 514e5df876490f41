/*
 * A prompt with optional choices, plus flags for multi-select and hidden input.
 */
package com.alteria.app.data

data class Question(
    val id: String,
    val text: String,
    val options: List<String> = emptyList(),
    val multiple: Boolean = false,
    val secret: Boolean = false,
)
