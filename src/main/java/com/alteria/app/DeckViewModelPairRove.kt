package com.alteria.app

import com.alteria.app.data.RoveCredentials
import com.alteria.app.remote.RoveApi
import com.alteria.app.remote.RoveInvitation
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

/** Pairs with the Rove server of the invitation, publishing the pairing fingerprint to the state. */
internal suspend fun DeckViewModel.pairRove(
    invitation: RoveInvitation,
): Pair<RoveCredentials, JsonObject> = RoveApi(invitation.server).use { api ->
    api.pair(invitation) { fingerprint ->
        _state.update { it.copy(rovePhoneFingerprint = fingerprint) }
    }
}
