/*
 * A zero-argument bound reference that calls show on the given AppUpdater each time it is invoked,
 * typed as a () -> Any? callback.
 */
package com.alteria.app.ui

import com.alteria.app.update.AppUpdater
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SettingsUpdaterShow(
    receiver: AppUpdater,
) : FunctionReferenceImpl(
    0,
    receiver,
    AppUpdater::class.java,
    "show",
    "show()V",
    0
), () -> Any? {
    override fun invoke() = (receiver as AppUpdater).show()
}
