package com.belvalor.desktop.app.stream

import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.app.SessionState
import kotlinx.coroutines.*

/** Refreshes the live streams every 30 s while signed in. */
class StreamController(private val main: MainViewModel, private val scope: CoroutineScope) {
    fun start() {
        scope.launch {
            // Checked before each wait, so signing out during a wait still lets one more load run;
            // afterwards start must be called again.
            while (main.container.state() is SessionState.Live) {
                // The wait comes first, so the first refresh is 30 s after start.
                delay(30_000)
                main.loadStreams()
            }
        }
    }
}
