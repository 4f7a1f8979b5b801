package com.belvalor.desktop.app.stream

import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.app.StreamStatus
import kotlinx.coroutines.*

/** Refreshes the live streams every 30 s while signed in. */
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
