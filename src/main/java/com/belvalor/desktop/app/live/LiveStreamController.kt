/*
 * Starts and ends the user's own broadcast. It also loads the gift catalog once at construction.
 * goLive asks the server for a stream and starts a StreamScreenState on it; endLive stops it
 * locally, then ends it on the server. Failed calls are shown through main.showError.
 */
package com.belvalor.desktop.app.live

import androidx.compose.runtime.*
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.app.k.StreamScreenState
import com.belvalor.pickle.data.network.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LiveStreamController(private val main: MainViewModel, private val scope: CoroutineScope) {
    var giftCatalog by mutableStateOf<GiftCatalog?>(null)
        private set
    var activeStream by mutableStateOf<StreamScreenState?>(null)
        private set
    private val api get() = main.container.network().api()

    init {
        // A failure is silent and leaves giftCatalog null.
        scope.launch { runCatching { requireData(api.gifts()) }.onSuccess { giftCatalog = it } }
    }

    private fun call(block: suspend () -> Unit) = scope.launch {
        runCatching { block() }.onFailure { main.showError(userFacingMessage(it, main.container.language())) }
    }

    /**
     * activeStream is set only after the server answered and start ran, so a failed start leaves
     * it unchanged.
     */
    fun goLive(title: String) = call { activeStream = StreamScreenState(main, scope, requireData(api.startStream(StartStreamRequest(title)))).apply { start() } }

    fun endLive() {
        // The id is taken before stop clears activeStream; with no stream this does nothing.
        val id = activeStream?.streamId ?: return
        stop()
        call { requireData(api.endStream(id)) }
    }

    /** Stops the broadcast here, leaving it open on the server (when quitting). */
    fun stop() {
        activeStream?.stop()
        activeStream = null
    }
}
