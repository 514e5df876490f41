/*
 * Executes a JSON request, streams events to a callback, returns int status.
 */
package com.alteria.app.protocol

import kotlinx.serialization.json.JsonObject

interface CodexExecution : AutoCloseable {
    suspend fun execute(request: JsonObject, receive: (JsonObject) -> Unit): Int
    fun interrupt()
}
