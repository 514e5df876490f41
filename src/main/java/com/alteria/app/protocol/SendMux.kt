package com.alteria.app.protocol

import com.alteria.app.data.obj
import com.alteria.app.data.str
import kotlinx.serialization.json.JsonObject

/** Relays multiplex open and cancel frames to the remote stream calls, reporting failures as error frames. */
internal suspend fun DshClient.sendMux(value: JsonObject) {
    try {
        // Frame types other than "open" and "cancel" are ignored without a reply.
        when (value.str("type")) {
            "open" ->
                remote!!.call(
                    "harness.remote.stream.open",
                    obj("streamId" to value["streamId"], "endpoint" to value["endpoint"], "payload" to value["payload"]),
                )
            "cancel" -> remote!!.call("harness.remote.stream.close", obj("streamId" to value["streamId"]))
        }
    } catch (e: Exception) {
        // A failed call becomes an error frame for the same streamId instead of being thrown to
        // the caller.
        frame(obj("type" to "error", "streamId" to value["streamId"], "error" to obj("message" to e.message)))
    }
}
