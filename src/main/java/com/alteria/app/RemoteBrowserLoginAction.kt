/*
 * Starts a remote login and publishes it to the view model's state. It then polls every two
 * seconds until a code arrives, and hands that code to saveRemoteLogin.
 */
package com.alteria.app

import com.alteria.app.data.RemoteProvider
import com.alteria.app.remote.RemoteApi

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class RemoteBrowserLoginAction(
    private val provider: RemoteProvider,
    private val model: DeckViewModel
) {
    suspend operator fun invoke(api: RemoteApi, epoch: Int) {
        val remoteLogin = api.startLogin(provider)
        if (epoch == model.remoteEpoch) model._state.update { it.copy(remoteLogin = remoteLogin) }
        var code: String? = null
        while (code == null) {
            // Before each wait, throws IllegalStateException if the epoch has changed or the
            // login's expires time has passed, which ends the polling.
            check(epoch == model.remoteEpoch && System.currentTimeMillis() < remoteLogin.expires) { "登录已过期，请重新登录" }
            delay(2_000)
            code = api.pollLogin(remoteLogin)
        }
        model.saveRemoteLogin(api, code, epoch)
    }
}
