/*
 * Runs the streaming studio end to end for a signed-in user on the stub server. Stream events are
 * injected through the server's admin endpoint, and the output is checked in the rendered frame,
 * the written monitor WAV and an ffprobe run on a recording. The tests need espeak-ng and ffprobe
 * to be installed.
 */
package com.belvalor.desktop.app.k

import androidx.compose.ui.graphics.toAwtImage
import com.belvalor.desktop.app.*
import com.belvalor.desktop.app.recording.RecordingState
import com.belvalor.pickle.data.network.*
import com.belvalor.pickle.domain.model.*
import com.belvalor.pickle.domain.model.LiveStreamRealtimeEvent.*
import com.belvalor.desktop.AnnSession
import java.net.URI
import java.net.http.*
import java.nio.file.Path
import kotlin.test.*
import kotlinx.coroutines.*
import org.junit.jupiter.api.io.TempDir

class StudioTest {
    /** Ann on the stand-in server, and its operator's push of a stream event. */
    private fun withAnn(home: Path, block: suspend (MainViewModel, push: (Long, LiveStreamRealtimeEvent) -> Unit) -> Unit) {
        AnnSession(home).use { session ->
            runBlocking {
                // Encoding with the sealed base serializer writes the type discriminator, so the
                // server stores the event's kind with it.
                block(session.main) { id, event ->
                    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI("${session.server.baseUrl}admin/streams/$id/events"))
                        .POST(HttpRequest.BodyPublishers.ofString(ApiJson.encodeToString(LiveStreamRealtimeEvent.serializer(), event))).build(),
                        HttpResponse.BodyHandlers.discarding())
                }
            }
        }
    }

    @Test
    fun `a live stream draws gifts, speaks chat via espeak-ng and ends on the server`(@TempDir home: Path) =
        withAnn(home) { main, push ->
            val live = main.liveStreamController
            live.goLive("Evening build")
            val stream = withTimeout(5_000) { while (live.activeStream == null) delay(20); live.activeStream!! }
            // Speech is turned on before the pushes, so the chat line that follows is spoken.
            stream.alertController.setTtsEnabled(true)
            push(stream.streamId, CoinGift("rose", 1, "mila", "Mila"))
            push(stream.streamId, Message(LiveStreamChatMessage(1, "u6", "mila", "Mila", "Hello https://x.test everyone, what a fine castle you built tonight")))
            // The gift's colour at the top-right box's right edge.
            withTimeout(8_000) { while (stream.mediaPlayer?.latestFrame?.toAwtImage()?.getRGB(624, 30)?.and(0xFFFFFF) != 0xFFC83D) delay(50) }
            // The 0.4 s tone and over 3 s of speech reach the monitor (48 kHz, 16-bit).
            withTimeout(10_000) { while (home.resolve("monitor.wav").toFile().length() < 44 + 38_400 + 288_000) delay(50) }
            live.endLive()
            // After endLive the stream request stops succeeding; the loop waits for that first
            // failure.
            withTimeout(5_000) { while (runCatching { requireData(main.container.network().api().stream(stream.streamId)) }.isSuccess) delay(20) }
        }

    @Test
    fun `a screen recording, paused and resumed, is a video ffprobe reads`(@TempDir home: Path) = withAnn(home) { main, _ ->
        val rec = main.recordingController
        // resume also starts the first recording from idle.
        rec.resume()
        delay(1_000)
        rec.pause()
        assertEquals(RecordingState.Paused, rec.state())
        rec.resume()
        delay(500)
        // reset completes the recording, which must leave exactly one media file for ffprobe to
        // read.
        rec.reset()
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", main.mediaFiles.single().path)
        assertEquals("h264", probe.start().inputStream.bufferedReader().readText().trim())
    }
}
