/*
 * Holds one open stream: its player, chat, viewer count and coins, plus an AlertController that
 * receives every event. start builds the player at the stream's fps, hands it to the alerts, and
 * polls the server's events once a second from a cursor. stop cancels the polling, releases the
 * alerts and stops the player; called before start, it only releases the alerts, since polling and
 * the player are still null.
 */
package com.belvalor.desktop.app.k

import androidx.compose.runtime.*
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.media.MediaPlayer
import com.belvalor.pickle.data.network.requireData
import com.belvalor.pickle.domain.model.*
import kotlinx.coroutines.*

/** One open stream: its player, alerts and chat voice, fed by the server's events for it. */
class StreamScreenState(private val main: MainViewModel, private val scope: CoroutineScope, stream: LiveStream) {
    class StreamSettings(val fps: Int)

    val streamId = stream.id
    // The frame rate is read once from the stream passed in.
    val streamSettings = StreamSettings(stream.fps)
    val alertController = AlertController(main, scope)
    var liveStream by mutableStateOf<LiveStream?>(stream)
        private set
    var mediaPlayer by mutableStateOf<MediaPlayer?>(null)
        private set
    var chat by mutableStateOf(emptyList<LiveStreamChatMessage>())
        private set
    // Null until updateCoins is first called.
    var coins by mutableStateOf<Int?>(null)
        private set
    private var polling: Job? = null

    fun start() {
        mediaPlayer = MediaPlayer(streamSettings.fps).also { it.start(); alertController.attachPlayer(it) }
        polling = scope.launch {
            // The cursor starts at 0 and moves to page.next only when a poll succeeds, so a failed
            // poll asks again from the same point.
            var after = 0L
            while (true) {
                runCatching { requireData(main.container.network().api().streamEvents(streamId, after)) }.onSuccess { page ->
                    page.events.forEach { event ->
                        if (event is LiveStreamRealtimeEvent.Message) chat = (chat + event.message).takeLast(200)
                        // If liveStream is null, it stays null.
                        if (event is LiveStreamRealtimeEvent.Viewers) liveStream = liveStream?.copy(viewerCount = event.count)
                        // Every event reaches the alerts, messages and viewer counts included.
                        alertController.onRealtimeEvent(event)
                    }
                    after = page.next
                }
                delay(1000)
            }
        }
    }

    fun stop() {
        polling?.cancel()
        alertController.release()
        mediaPlayer?.stop()
    }

    fun updateCoins(n: Int) { coins = n }
}
