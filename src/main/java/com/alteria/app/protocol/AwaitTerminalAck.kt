package com.alteria.app.protocol

import kotlinx.coroutines.CompletableDeferred

// Waits until the terminal write has been acknowledged.
internal suspend fun awaitTerminalAck(ack: CompletableDeferred<Unit>) {
    // This suspends until the ack is completed, with no timeout, and rethrows if it completed
    // exceptionally.
    ack.await()
}
