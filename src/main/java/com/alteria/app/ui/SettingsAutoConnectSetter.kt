/*
 * Wraps one DeckViewModel's setAutoConnect as a bound function reference; invoking it forwards the
 * Boolean, matching the (Z)V signature recorded for reflection.
 */
package com.alteria.app.ui

import com.alteria.app.DeckViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsAutoConnectSetter(
    receiver: DeckViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    DeckViewModel::class.java,
    "setAutoConnect",
    "setAutoConnect(Z)V",
    0
), (Boolean) -> Any? {
    override fun invoke(on: Boolean) = (receiver as DeckViewModel).setAutoConnect(on)
}
