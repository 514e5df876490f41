/*
 * Sends a message with attachments for a session, then updates the stored draft and the busy and
 * uploading flags. Each state change runs only while requestGeneration still equals the view
 * model's generation, so a superseded send leaves state alone. Cancellation is rethrown, and other
 * exceptions report a failure only when the sent session is still current.
 */
package com.alteria.app

import com.alteria.app.data.AgentSession
import com.alteria.app.data.SessionDraft
import com.alteria.app.data.UploadAttachment
import com.alteria.app.protocol.AgentClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun DeckViewModel.sendSubmission(
    client: AgentClient,
    session: AgentSession,
    text: String,
    submittedFiles: List<UploadAttachment>,
    requestGeneration: Int,
    accepted: () -> Unit,
    key: String,
    snapshot: DeckState,
) {
    try {
        client.sendAttachments(session.id, text, submittedFiles) {
            if (requestGeneration == generation) {
                _state.update { it.copy(uploading = false) }
            }
        }
        if (requestGeneration == generation) {
            _state.update { current ->
                // A replaced session keeps its draft under the replacement's key.
                val replacement = sessionReplacements[session.id]
                // For example, host h1 with replacement s2 gives key h1/s2, and with no
                // replacement the caller's key is used.
                val uploadKey = replacement?.let { snapshot.hostId + "/" + it } ?: key
                val existingDraft = current.drafts[uploadKey] ?: SessionDraft()
                // Text is cleared only if it is unchanged since sending: sending hi with draft hi
                // leaves it empty, while a draft edited to hi there is kept.
                val remainingText = if (existingDraft.text == text) "" else existingDraft.text
                // Only the submitted attachments, matched by id, are removed, so files added after
                // sending stay.
                val remainingFiles = existingDraft.attachments.filterNot { draftFile ->
                    submittedFiles.any { it.id == draftFile.id }
                }
                current.copy(
                    drafts = current.drafts + (uploadKey to existingDraft.copy(
                        text = remainingText,
                        attachments = remainingFiles,
                    )),
                )
            }
            withContext(Dispatchers.IO) {
                SendCleanupAction(submittedFiles)()
            }
        }
        // accepted fires only if the current session is the sent one or its replacement.
        if (requestGeneration == generation && setOfNotNull(
                session.id,
                sessionReplacements[session.id],
            ).contains(_state.value.current?.id)
        ) {
            accepted()
        }
    } catch (cause: CancellationException) {
        // Rethrown first, since the Exception catch below would otherwise report cancellation as a
        // send failure.
        throw cause
    } catch (cause: Exception) {
        if (requestGeneration == generation && _state.value.current?.id == session.id) {
            fail("消息未确认送达：${cause.message}。请核对会话后再重试。")
        }
    } finally {
        if (requestGeneration == generation) {
            _state.update { it.copy(busy = false, uploading = false) }
        }
    }
}
