package com.belvalor.desktop.app.presence

import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.app.SessionState
import com.belvalor.pickle.data.network.PresenceRequest
import kotlinx.coroutines.*

/** Tells the server every minute whether friends see the user online (the gamePresence setting). */
class PresenceController(main: MainViewModel, scope: CoroutineScope) {
    init {
        scope.launch {
            while (main.container.state() is SessionState.Live) {
                // A failed heartbeat is not shown; the next one is a minute later.
                runCatching { main.container.network().api().presence(PresenceRequest(main.container.settings().current.gamePresence != false)) }
                delay(60_000)
            }
        }
    }
}
