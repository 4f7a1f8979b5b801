package com.belvalor.desktop.app

import com.belvalor.desktop.media.MonitorOutput
import kotlinx.coroutines.CoroutineScope

class MonitorController(main: MainViewModel, scope: CoroutineScope) {
    // The streamer's speakers: starting drops sound left from an earlier run; AlertController plays on them, nothing implies more.
    fun start() = MonitorOutput().clear()
}
