/*
 * A value type for a model; data class equality compares id, label and provider together.
 */
package com.alteria.app.data

data class AgentModel(val id: String, val label: String, val provider: String = "")
