package com.belvalor.desktop.core

import com.belvalor.desktop.media.MediaPlayers

/** Stops every media player when the process ends, so no capture or playback outlives the app. */
class StreamService {
    fun start() = Runtime.getRuntime().addShutdownHook(Thread(MediaPlayers::stopAll))
}
