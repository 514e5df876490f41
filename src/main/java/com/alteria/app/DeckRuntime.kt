package com.alteria.app

import android.app.Application

/** The one [DeckViewModel] of the process, shared by MainActivity and ConnectionService. */
object DeckRuntime {
    private var model: DeckViewModel? = null
    private var users = 0

    /** The model while someone holds it. */
    val current: DeckViewModel? @Synchronized get() = model

    @Synchronized
    fun acquire(application: Application): DeckViewModel {
        users += 1
        return model ?: DeckViewModel(application).also { model = it }
    }

    /** The last holder's release closes the model. */
    @Synchronized
    fun release() {
        users -= 1
        if (users > 0) return
        users = 0
        model?.close()
        model = null
    }
}
