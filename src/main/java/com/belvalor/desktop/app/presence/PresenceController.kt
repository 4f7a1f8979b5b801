package com.belvalor.desktop.app.presence

import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.app.StreamStatus
import com.belvalor.pickle.data.network.PresenceRequest
import kotlinx.coroutines.*

/** Tells the server once a minute whether friends see this user online: the gamePresence setting. */
class PresenceController(main: MainViewModel, scope: CoroutineScope) {
    init {
        scope.launch {
            while (main.container.state() is StreamStatus.Live) {
                // A missed heartbeat is not shown: the next one comes a minute later.
                runCatching { main.container.network().api().presence(PresenceRequest(main.container.settings().current.gamePresence != false)) }
                delay(60_000)
            }
        }
    }
}
