/*
 * Keeps the user's wallet. refresh, claim and buy all go through call, because each endpoint
 * answers with a full WalletDto. A success replaces the state and the coin balance; a failure
 * shows the error and keeps the last state.
 */
package com.belvalor.desktop.app.wallet

import androidx.compose.runtime.*
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.pickle.data.network.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.Response

/** The wallet and its rewards; each answer also sets the coin balance. */
class WalletController(private val main: MainViewModel, private val scope: CoroutineScope) {
    var state by mutableStateOf<WalletDto?>(null)
        private set

    fun refresh() = call { it.wallet() }
    fun claim(rewardId: String) = call { it.claimReward(rewardId) }
    fun buy(itemId: String) = call { it.buy(itemId) }

    /**
     * request picks the endpoint on the current api, which call reads fresh for each request.
     */
    private fun call(request: suspend (PickleApi) -> Response<WalletDto>) {
        scope.launch {
            runCatching { requireData(request(main.container.network().api())) }
                .onSuccess { state = it; main.replaceCoins(it.coins) }
                .onFailure { main.showError(userFacingMessage(it, main.container.language())) }
        }
    }
}
