/*
 * Reads the saved state from the model's store when invoked.
 */
package com.alteria.app

import com.alteria.app.data.SavedState

internal class DeckViewModelSavedLoader(private val model: DeckViewModel) {
    suspend operator fun invoke(): SavedState = model.store.read()
}
