package com.alteria.app

import com.alteria.app.data.SavedState

private class DeckViewModelSavedLoader(private val model: DeckViewModel) {
    /**
     * Suspends until the store returns the saved state.
     */
    suspend operator fun invoke(): SavedState = model.store.read()
}
