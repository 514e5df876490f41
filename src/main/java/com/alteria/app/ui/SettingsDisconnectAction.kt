/*
 * A zero-argument bound reference to one DeckViewModel's disconnect, usable wherever a () -> Any?
 * callback is taken.
 */
package com.alteria.app.ui

import com.alteria.app.DeckViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsDisconnectAction(
    receiver: DeckViewModel,
) : FunctionReferenceImpl(
    0, receiver, DeckViewModel::class.java, "disconnect", "disconnect()V", 0
), () -> Any? {
    override fun invoke() = (receiver as DeckViewModel).disconnect()
}
