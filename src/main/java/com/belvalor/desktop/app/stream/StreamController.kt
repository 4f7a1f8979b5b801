package com.belvalor.desktop.app.stream

import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.app.StreamStatus
import kotlinx.coroutines.*

/** Keeps the list of live streams fresh while the user is signed in. */
class StreamController(private val main: MainViewModel, private val scope: CoroutineScope) {
    fun start() {
        scope.launch {
            while (main.container.state() is StreamStatus.Live) {
                delay(30_000)
                main.loadStreams()
            }
        }
    }
}
