/*
 * Imports picked files into the draft that was active when the import began: files are copied on
 * the IO dispatcher, then merged into that draft's attachments. Copies that are not merged are
 * deleted in finally, whether the result became stale, a step failed or the coroutine was
 * cancelled.
 */
package com.alteria.app

import android.net.Uri
import com.alteria.app.data.SessionDraft
import com.alteria.app.data.UploadAttachment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun DeckViewModel.runImportAttachments(generation: Int, owner: String, uris: List<Uri>) {
    val copied = ArrayList<UploadAttachment>()
    try {
        withContext(Dispatchers.IO) {
            copyAttachments(this@runImportAttachments, uris, copied)
        }
        if (generation != this.generation || _state.value.draftKey != owner) return
        _state.update { current ->
            val draft = current.drafts[owner] ?: SessionDraft()
            // For example, three existing attachments plus three new ones make six, so the update
            // throws and the error reaches fail().
            require(draft.attachments.size + copied.size <= 5) { "每次最多 5 个附件" }
            current.copy(drafts = current.drafts + (owner to draft.copy(attachments = draft.attachments + copied)))
        }
        // Emptying the list hands the files over to the draft, so finally deletes nothing.
        copied.clear()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (generation == this@runImportAttachments.generation && _state.value.draftKey == owner) fail(error.message.orEmpty())
    } finally {
        // Files still listed here were not taken into the draft.
        withContext(NonCancellable + Dispatchers.IO) { deleteCopiedAttachments(copied) }
    }
}
